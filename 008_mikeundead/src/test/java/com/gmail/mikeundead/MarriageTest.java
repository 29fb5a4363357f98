/*
 * Tests the marriage plugin with couples kept in a MySQL table, one row per couple: enabling and
 * table creation, proposing, refused proposals, denying, holding two couples, teleports both ways
 * and annulment. married sets up the usual starting couple for the tests that need one.
 */
package com.gmail.mikeundead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.TestServer.assertHas;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MarriageTest {
	TestServer server = new TestServer(marriage.class);

	/**
	 * Each test instance drops the table, so every test starts with no couples.
	 */
	MarriageTest() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
	}

	/**
	 * Leaves A married to B with C and D single, returning the command output.
	 */
	String married() throws Exception {
		server.start();
		return server.run("join A", "join B", "join C", "join D", "A /marry B", "B /marry accept");
	}

	@Test
	void enablesWithDefaultsCreatesTheTableAndListsCommands() throws Exception {
		assertHas(server.start(), "[marriage] Marriage has been enabled!");
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.startsWith("# Enter your MySQL Database data") && config.contains("Port: 3306"), config);
		assertEquals("marriage_couples\n", TestServer.sql("SHOW TABLES LIKE 'marriage_couples'"));
		assertHas(server.run("join A", "A /marry", "/marry"), "[A] /marry annul - Annuls a Marriage", "[console] /marry tphere - Teleport Married to you");
		assertHas(server.stop(), "[marriage] Marriage has been disabled.");
	}

	@Test
	void proposesAndAccepts() throws Exception {
		assertHas(married(), "[B] §aA wants to marry you. Type /marry accept or /marry deny.", "[A] §aB accepted your marriage!");
		// A proposed and B accepted, so A is stored in playerA.
		assertEquals("A B\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
		assertHas(server.run("C /marry A"), "[C] §cYou are already Married! Type /marry annul to revoke your Marriage.");
		assertHas(server.run("C /marry C"), "[C] §cYou can´t marry yourself!");
	}

	@Test
	void leavesNoRefusedProposalToAccept() throws Exception {
		married();
		// C's proposals to married B and to itself are both refused, so neither accept has
		// anything to act on and only A B stays stored.
		server.run("C /marry B", "B /marry accept", "C /marry C", "C /marry accept");
		assertEquals("A B\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
	}

	@Test
	void deniesAndLetsOnlyTheAskedPlayerAnswer() throws Exception {
		server.start();
		// Before any proposal B's accept and deny each get their own no-request text; after A
		// proposes to B, C still has nothing to answer.
		assertHas(server.run("join A", "join B", "join C", "B /marry accept", "B /marry deny", "A /marry B", "C /marry accept", "C /marry deny"),
				"[B] §cYou have no marry requests.", "[B] §cYou have no requests to deny.", "[C] §cYou have no marry requests.", "[C] §cYou have no requests to deny.");
		assertHas(server.run("B /marry deny"), "[A] §cB denied your marriage!");
		// A denied proposal writes no row.
		assertEquals("", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
	}

	@Test
	void holdsTwoCouples() throws Exception {
		married();
		server.run("C /marry D", "D /marry accept");
		// Each couple is its own row, in the order the marriages were made.
		assertEquals("A B\nC D\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
	}

	@Test
	void teleports() throws Exception {
		married();
		assertHas(server.run("A /marry tp", "B /marry tp"), "[A] §aTeleporting to B...", "A teleported to B", "[B] §aTeleporting to A...", "B teleported to A");
		assertHas(server.run("A /marry tphere", "B /marry tphere"), "[A] §aTeleporting B to you...", "B teleported to A", "[B] §aTeleporting A to you...", "A teleported to B");
		assertHas(server.run("C /marry tp", "C /marry tphere"), "[C] §cYou are not Married.");
		// Once B quits, both of A's teleports print only the offline notice.
		assertEquals("B left the game\n[A] §aYour partner is not online.\n[A] §aYour partner is not online.\n", server.run("quit B", "A /marry tp", "A /marry tphere"));
	}

	@Test
	void annuls() throws Exception {
		married();
		// Either partner may annul; the row is removed and a new proposal between them is allowed.
		assertHas(server.run("B /marry annul"), "[B] §aYou are now Single!", "[A] §aB annuled the marriage.");
		assertEquals("", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
		assertHas(server.run("B /marry annul"), "[B] §cYou are not Married.");
		assertHas(server.run("A /marry B"), "[B] §aA wants to marry you. Type /marry accept or /marry deny.");
	}
}
