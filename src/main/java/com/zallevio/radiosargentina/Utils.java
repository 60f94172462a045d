package com.zallevio.radiosargentina;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    // SharedPreferences de la app y sus claves
    public static final String APP_SP = "radiosargentina";
    public static final String SP_JSON = "json";
    public static final String SP_JSON_TIMECACHE = "json_timecache";

    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    public static final Date DATE_NOW = new Date();
    public static final String DATE_NOW_STR = formatter.format(DATE_NOW);

    // Tiempo de vida del cache del json: un dia en milisegundos
    public static final long RADIOS_JSON_TIMECACHE = 24 * 60 * 60 * 1000L;

    // Lista de radios, servida en esta maquina por el servidor sustituto de stubs/
    public static final String RADIOS_JSON = "http://localhost:8089/radios.json";

    /**
     * Returns the body of an HTTP GET on url, or null when it can't be read.
     */
    public static String getJSONFromUrl(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            Log.e("Utils", "Error leyendo " + url, e);
            return null;
        }
        return sb.toString();
    }

    /**
     * Fetches the M3U playlist at url and returns its first stream address, skipping blank lines
     * and '#' lines; null when there is none.
     */
    public static String parsem3u(String url) {
        for (String line : getJSONFromUrl(url).split("\n")) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }
}
