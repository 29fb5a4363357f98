/*
 * Checks for a newer release by downloading a remote version file into the plugin folder, reading
 * back its last line and comparing it, ignoring case, with a hard-coded version, then logging the
 * result through the owning plugin's logger. CheckForUpdate reads the local copy only after
 * DownloadFile succeeds.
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

	private SimpleGifts simpleGifts;

	public UpdatePlugin(SimpleGifts simpleGifts) {
		this.simpleGifts = simpleGifts;
	}

	public void CheckForUpdate() {

		simpleGifts.log.info("Checking for new version.");

		String site = "http://downloads.example/bukkit/SimpleGifts/version.txt";
		// Relative to the server's working directory.
		String tempFile = "plugins" + File.separator + "SimpleGifts" + File.separator + "version.txt";
		// This is false if connecting, creating the folder or copying throws an IOException, so a
		// leftover local file is then not read.
		boolean isValid = DownloadFile(site, tempFile);

		if (isValid) {
			String latest = GetVersion(tempFile);
			// Change this manually to the current version
			String actual = "1.1";

			if (latest.equalsIgnoreCase(actual)) {
				simpleGifts.log.info("Plugin is up-2-date");
			} else {
				simpleGifts.log.info("Plugin is outdated. Please update to the newest version.");
			}
		} else {
			simpleGifts.log.info("Couldnt download version info. Please try it again later.");
		}
	}

	private String GetVersion(String tempFile) {
		try {
			FileInputStream fstream = new FileInputStream(tempFile);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			String version = "";

			// Only the last line is kept, so an empty file yields an empty string, which does not
			// match "1.1" and logs the outdated message.
			while ((line = br.readLine()) != null) {
				version = line;
			}

			in.close();
			br.close();
			return version;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean DownloadFile(String site, String tempFile) {
		try {
			BufferedInputStream in = new BufferedInputStream(new URL(site).openStream());
			// Creates the plugins/SimpleGifts folder if it is absent, so the output stream can
			// open the path.
			new File(tempFile).getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(tempFile);

			final byte data[] = new byte[1024];
			int count;
			// Copies up to 1024 bytes per pass until read returns -1 at the end of the stream.
			while ((count = in.read(data, 0, 1024)) != -1) {
				fout.write(data, 0, count);
			}

			in.close();
			fout.close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}
}
