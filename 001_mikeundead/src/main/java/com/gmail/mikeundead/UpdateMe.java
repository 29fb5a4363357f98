/*
 * Compares the plugin's hard-coded version with one fetched over HTTP when the plugin is enabled,
 * and logs whether it is current. CheckForUpdate first has DownloadFile copy the remote text into
 * version.txt under the plugin folder, then GetVersion reads that local copy back; only a
 * successful download leads to a comparison. Nothing is returned, so the outcome is just a log
 * line.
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

public class UpdateMe {
	private SimpleGifts simpleGifts;
	
	public UpdateMe(SimpleGifts simpleGifts) {
		this.simpleGifts = simpleGifts;
	}
	
	public void CheckForUpdate() {
		simpleGifts.log.info("Checking for new version.");
		String site = "http://updates.example/bukkit/SimpleGifts/version.txt";
		String tempFile = "plugins" + File.separator + "SimpleGifts" + File.separator + "version.txt";
		
		boolean isValid = DownloadFile(site, tempFile);
		if(isValid) {
			String latest = GetVersion(tempFile);
			String actual = "1.1.1";
			// Case-insensitive exact match, so any different text, even a lower version, counts as
			// outdated.
			if(latest.equalsIgnoreCase(actual)) {
				simpleGifts.log.info("Plugin is up-2-date");
			}
			else {
				simpleGifts.log.info("Plugin is outdated. Please update to the newest version.");
			}
		}
		else {
			simpleGifts.log.info("Couldnt download version info. Please try it again later.");
		}
	}

	
	private String GetVersion(String tempFile) {
	  try{
		  FileInputStream fstream = new FileInputStream(tempFile);
		  DataInputStream input = new DataInputStream(fstream);
		  BufferedReader br = new BufferedReader(new InputStreamReader(input));
		  String version = "";
		  String line;
		  // The last line of the file holds the version.
		  while ((line = br.readLine()) != null)   {
			  version = line;
		  }
		  
		  input.close();
		  br.close();
		  
		  return version;
	  }
	  catch (Exception e){
		  return null;
	  }
	}	
	
	private boolean DownloadFile(String site, String tempFile) {
		try {
			// Overwrites the previous version.txt.
			BufferedInputStream in = new BufferedInputStream(new URL(site).openStream());
			// Creates the plugin folder if it is missing, so the output stream can open on first
			// run.
			new File(tempFile).getParentFile().mkdirs();
	        FileOutputStream fout = new FileOutputStream(tempFile);
	  
	        
	        byte[] data = new byte[1024];
	        int count;
	        // Copies in 1024-byte chunks; read returns how many bytes it filled, so only count
	        // bytes are written each pass.
	        while ((count = in.read(data, 0, 1024)) != -1) {
	            fout.write(data, 0, count);
	        }
	        in.close();
	        fout.close();
	        return true;
		}
		catch (IOException e) {
			return false;
		}
	}
}
