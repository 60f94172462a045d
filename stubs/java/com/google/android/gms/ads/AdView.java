/*
 * Stand-in for the Google Mobile Ads banner: a view the layouts inflate that shows a plain
 * placeholder banner once an ad is "loaded". There is no ad network behind it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Publicidad");
    }

    public void destroy() {
        setText(null);
    }
}
