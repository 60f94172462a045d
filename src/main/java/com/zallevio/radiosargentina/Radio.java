package com.zallevio.radiosargentina;

/**
 * Una radio de la lista, llenada por Gson desde cada elemento de "radios"
 */
public class Radio {

    private int id;
    private String text;
    private String image;
    private String url;
    private String formats;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getURL() {
        return url;
    }

    public String getFormats() {
        return formats;
    }
}
