/*
 * Asserts that PvPTitles checks for updates on a first start, with 1.2.1 as the expected version.
 */
package com.gmail.mikeundead;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class PvPTitlesTest {
	@Test
	void checksForUpdatesOnAFirstStart() throws Exception {
		TestServer.assertChecksForUpdates(PvPTitles.class, "PvPTitles", "1.2.1");
	}
}
