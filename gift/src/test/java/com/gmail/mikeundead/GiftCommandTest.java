/*
 * Gives A three diamonds and checks that /gift moves them to B, then walks the refusals: empty
 * hand, offline target, wrong argument counts answered with usage, and a console sender.
 */
package com.gmail.mikeundead;

import static org.bukkit.TestServer.assertHas;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class GiftCommandTest {
	@Test
	void givesTheStackInHand() throws Exception {
		TestServer server = new TestServer(SimpleGifts.class);
		assertHas(server.start(), "[SimpleGifts] Simple Gifts has been enabled!");
		assertHas(server.run("join A", "join B", "give A DIAMOND 3", "A /gift B", "inv A", "inv B"), "[A] §aYou gave 3 DIAMOND to B.",
				"[B] §aA gave you 3 DIAMOND.", "A holds nothing and has []", "B holds nothing and has [3 DIAMOND]");
		// The first gift emptied A's hand, so the retry fails until A is given a diamond again.
		assertHas(server.run("A /gift B", "give A DIAMOND", "A /gift C", "A /gift", "A /gift B C", "/gift B"), "[A] §cYou have nothing in your hand.",
				"[A] §cThe player is not online.", "[A] /gift <player>", "[console] §cthis command can only be run by a player");
	}
}
