/*
 * Downloads a playlist from a URL and pulls the stream addresses out of it. The constructor opens
 * the connection, and getUrls reads it line by line, keeping for each line the text from its first
 * "http" onward.
 */
package com.zallevio.radiosargentina;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

public class PlsParser {

	/**
	 * Opened by the constructor and closed by getUrls, so one instance serves a single getUrls
	 * call.
	 */
	private final BufferedReader reader;

	public PlsParser(String urlString) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		URLConnection urlConnection = url.openConnection();
		reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	}

	public List<String> getUrls() {
		LinkedList<String> urls = new LinkedList<String>();
        try {
            
        	String line;
            while ((line = reader.readLine()) != null) {
            	Log.w("pls", "-" + line);
            	String url = parseLine(line);            	
            	if (url != null && !url.equals("")) urls.add(url);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }    
        return urls;
    }
	
	private String parseLine(String line) {
		if (line == null) return null;
		line = line.trim();
		
		// Retorno un string vacío si no hay ninguna url
		String url = line.indexOf("http")>=0 ? line.substring(line.indexOf("http")) : "";
		
		return url;
	}

}
