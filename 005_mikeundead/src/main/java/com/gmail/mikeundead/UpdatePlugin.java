/*
 * Checks whether the plugin is current by downloading a version text file into the plugins folder,
 * reading its last line and comparing it with a fixed version string. It logs one of three
 * outcomes through the owning plugin's logger. CheckForUpdate drives the flow, and GetVersion runs
 * only after DownloadFile reports success.
 */
package com.gmail.mikeundead;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class UpdatePlugin {

	private PvPTitles pvpTitles;
	
	public UpdatePlugin(PvPTitles pvpTitles) {
		this.pvpTitles = pvpTitles;
	}
	
	public void CheckForUpdate() {
		this.pvpTitles.log.info("Checking for new version.");
		String site = "http://updates.example/PvPTitles/version.txt";
        String tempFile = "plugins" + File.separator + "PvPTitles" + File.separator + "version.txt";
        // A false result covers any IOException, from opening the URL through writing the local
        // file.
        boolean isValid = DownloadFile(site, tempFile);
        if (isValid) {
        	String latest = GetVersion(tempFile);
        	String actual = "1.2.1";
        	// Any other text, whether a newer or an older number, is reported as outdated.
        	if (latest.equalsIgnoreCase(actual)) {
        		this.pvpTitles.log.info("Plugin is up-2-date");
        	} else {
        		this.pvpTitles.log.info("Plugin is outdated. Please update to the newest version.");
        	}
        } else {
        	this.pvpTitles.log.info("Couldnt download version info. Please try it again later.");
        }
	}
	
	private String GetVersion(String tempFile) {
		try {
			FileInputStream fstream = new FileInputStream(tempFile);
			DataInputStream input = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			String line;
			// Starting empty means an empty file yields an empty string rather than null.
			String version = "";
			// the last line of the file holds the version
			while ((line = br.readLine()) != null) {
				version = line;
			}
			input.close();
			br.close();
			return version;
		} catch (Exception e) {
			return null;
		}
	}
	
	private boolean DownloadFile(String site, String tempFile) {
		try {
			BufferedInputStream in = new BufferedInputStream(new URL(site).openStream());
			// Parent folders are created before the output stream opens. Opening the URL first
			// means a failed connection writes no file.
			new File(tempFile).getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(tempFile);
			byte data[] = new byte[1024];
		    int count;
		    // read returns -1 at end of stream. A partial read can return fewer than 1024 bytes,
		    // so only count bytes are written.
		    while ((count = in.read(data, 0, 1024)) != -1) {
		        fout.write(data, 0, count);
		    }
		    in.close();
		    fout.close();
		    return true;
		} catch (IOException e) {
			return false;
		}
	}
}
