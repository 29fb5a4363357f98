/*
 * Asserts that SimpleGifts checks for updates on a first start, with 1.1.1 as the expected
 * version.
 */
package com.gmail.mikeundead;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class UpdateTest {
	@Test
	void checksForUpdatesOnAFirstStart() throws Exception {
		TestServer.assertChecksForUpdates(SimpleGifts.class, "SimpleGifts", "1.1.1");
	}
}
