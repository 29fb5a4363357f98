/*
 * Tests the marriage plugin with Vault on flat-file and MySQL storage: defaults, console refusal,
 * proposing, accepting and denying, refused proposals, teleports, offline partners, divorce and
 * the request permission. teleportsAndDivorces runs the same checks against whichever store the
 * calling test has set up.
 */
package com.gmail.mikeundead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.TestServer.assertHas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.Vault;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MarriageTest {
	TestServer server;

	/**
	 * Alternating config paths and values go to the start with marriage/config.yml; each call
	 * builds a new server and joins A, B and C.
	 */
	String start(Object... settings) throws Exception {
		server = new TestServer(Vault.class, marriage.class);
		return server.start("marriage/config.yml", settings) + server.run("join A", "join B", "join C");
	}

	@Test
	void enablesWithDefaultsAndListsCommands() throws Exception {
		assertHas(start(), "[marriage] Marriage has been enabled!");
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.contains("Typ: FlatFiles") && config.contains("Port: 3306") && config.contains("Enable: false"), config);
		assertTrue(Files.exists(Path.of("plugins/marriage/dataStorage.yml")));
		assertHas(server.run("A /marry", "/marry"), "[A] /marry tphere - Teleport Married to you", "[console] /marry tphere - Teleport Married to you");
		// Accept needs a player, so the console is refused.
		assertEquals("[console] this command can only be run by a player\n", server.run("/marry accept"));
		assertHas(server.stop(), "[marriage] Marriage has been disabled.");
	}

	@Test
	void proposes() throws Exception {
		start();
		assertHas(server.run("A /marry D"), "[A] §cThe player is not online.");
		assertHas(server.run("A /marry A"), "[A] §cYou can´t marry yourself!");
		assertHas(server.run("A /marry B"), "[A] §aMarriage proposal send to B", "[B] §aA wants to marry you. Type /marry accept or /marry deny.");
	}

	@Test
	void acceptsAndDenies() throws Exception {
		start();
		assertHas(server.run("B /marry accept"), "[B] §cYou have no marry requests.");
		assertHas(server.run("A /marry B", "B /marry deny"), "[B] §cDenied As marriage proposal.", "[A] §cB denied your marriage proposal.");
		assertHas(server.run("B /marry accept"), "[B] §cYou have no marry requests.");
		assertHas(server.run("A /marry B", "B /marry accept"), "[B] §aAccepted A marriage proposal.", "[A] §aB accepted your marriage proposal.");
		// Each partner gets one line naming both, the own name first.
		assertEquals("A: A;B\nB: B;A\n", Files.readString(Path.of("plugins/marriage/dataStorage.yml")));
		assertHas(server.run("A /marry C"), "[A] §cYou are already Married! Type /marry divorce to revoke your Marriage.");
	}

	@Test
	void leavesNoRefusedProposalToAccept() throws Exception {
		start();
		server.run("A /marry B", "B /marry accept");
		assertHas(server.run("C /marry B", "B /marry accept"), "[C] §cB is already Married!", "[B] §cYou have no marry requests.");
		assertEquals("A: A;B\nB: B;A\n", Files.readString(Path.of("plugins/marriage/dataStorage.yml")));
	}

	@Test
	void divorcesTeleportsAndStoresOnMySQL() throws Exception {
		// Dropping the table leaves only the two new couples, each row with the accepting player
		// in playerA.
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		start("Database.Typ", "MySQL");
		server.run("join D", "A /marry B", "B /marry accept", "C /marry D", "D /marry accept");
		assertEquals("B A\nD C\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
		teleportsAndDivorces();
		assertEquals("D C\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
	}

	@Test
	void divorcesAndTeleportsOnFlatFiles() throws Exception {
		start();
		server.run("A /marry B", "B /marry accept");
		teleportsAndDivorces();
		assertEquals("", Files.readString(Path.of("plugins/marriage/dataStorage.yml")));
	}

	/**
	 * Expects A married to B. Both teleports work; then, with B and later A offline, all four
	 * teleport commands report the partner away; after B divorces, A's teleport no longer
	 * teleports.
	 */
	void teleportsAndDivorces() {
		assertHas(server.run("A /marry tp", "B /marry tphere"), "[A] §aTeleporting to B...", "A teleported to B", "[B] §aTeleporting A to you...");
		String offline = server.run("quit B", "A /marry tp", "A /marry tphere", "join B", "quit A", "B /marry tp", "B /marry tphere", "join A");
		// Splitting on the notice gives one more piece than there are matches, so length minus one
		// counts them: four, one per teleport while the partner is away.
		assertEquals(4, offline.split("§aYour partner is not online.").length - 1, offline);
		assertHas(server.run("join E", "E /marry tphere"), "[E] §cYou are not Married.");
		assertHas(server.run("join B", "B /marry divorce"), "[B] §aYou are now Single!", "[A] §aB divorced the marriage.");
		assertFalse(server.run("A /marry tp").contains("Teleporting"));
	}

	@Test
	void proposalNeedsItsPermission() throws Exception {
		start("Permissions.Enable", true);
		assertHas(server.run("A /marry B"), "[A] §cYou dont have the Permissions to use this command.");
		TestServer.set("Vault/permissions.yml", "A", List.of("marriage.request"));
		assertHas(server.run("A /marry B"), "[B] §aA wants to marry you. Type /marry accept or /marry deny.");
	}
}
