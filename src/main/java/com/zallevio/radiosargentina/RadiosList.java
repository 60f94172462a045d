/*
 * Holds the station list that Gson builds from the radios JSON, and looks a station up by its id.
 */
package com.zallevio.radiosargentina;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Esta clase se encarga de manejar la lista de radios
 *
 */
public class RadiosList {

    public static final String RADIOLIST = "RadioList";
    private ArrayList<Radio> radios;

    public static RadiosList parseJson(String jsonData) {
        Gson gson = new Gson();
        return gson.fromJson(jsonData, RadiosList.class);
    }

    public ArrayList<Radio> getRadios() {
        return radios;
    }

    public void setRadios(ArrayList<Radio> radios) {
        this.radios = radios;
    }

    /**
     * A linear scan that returns the first radio with a matching id, or null when there is none.
     * radios must be set, since a null list throws NullPointerException in the loop.
     */
    public Radio getRadiosWithId(int id) {
        Radio found = null;

        for (Radio radio : radios) {
            if (radio.getId() == id) {
                found = radio;
                break;
            }
        }
        return found;
    }
}
