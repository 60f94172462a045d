/*
 * Binds each radio of a RadiosList to a list_row view, with the name in the title and the logo
 * through the ImageLoader. Count and rows are read from getRadios() on every call, so they follow
 * the list's current contents. One ImageLoader of size 70 serves every row, so thumbnails stay
 * cached while scrolling.
 */
package com.zallevio.radiosargentina;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Una fila por radio, en el orden de RadiosList.getRadios(): ActGrilla indexa esa lista con la
 * posicion de la fila.
 */
public class LazyAdapter extends BaseAdapter {

    private final RadiosList data;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public LazyAdapter(Activity a, RadiosList d) {
        data = d;
        inflater = a.getLayoutInflater();
        imageLoader = new ImageLoader(a.getApplicationContext(), 70);
    }

    public int getCount() {
        return data.getRadios().size();
    }

    public Object getItem(int position) {
        return data.getRadios().get(position);
    }

    public long getItemId(int position) {
        // The id is the position, which click handlers use to index the same list.
        return position;
    }

    /**
     * A reused convertView is fully re-bound; DisplayImage re-registers the view with the new URL,
     * so a late image for the radio the view showed before is dropped.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.list_row, parent, false);
        }

        TextView title = (TextView) vi.findViewById(R.id.title);
        ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);

        Radio radio = data.getRadios().get(position);
        title.setText(radio.getText());
        imageLoader.DisplayImage(radio.getImage(), thumb_image);
        return vi;
    }
}
