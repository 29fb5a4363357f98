/*
 * Tests the marriage plugin alone with its MySQL config defaults: enabling and table creation,
 * proposing and accepting, denying, teleporting both ways and annulling. Couples are checked in
 * config.yml's Couple list, where each pair appears once from each side, as A.B and B.A.
 */
package com.gmail.mikeundead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.TestServer.assertHas;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MarriageTest {
	/**
	 * JUnit builds a new instance per test, so each test gets its own server.
	 */
	TestServer server = new TestServer(marriage.class);

	/**
	 * The constructor exists to declare throws Exception, which the TestServer field initializer
	 * needs.
	 */
	MarriageTest() throws Exception {
	}

	/**
	 * Starts the server and leaves A married to B with C single, returning the command output.
	 */
	String married() throws Exception {
		server.start();
		return server.run("join A", "join B", "join C", "A /marry B", "B /marry accept");
	}

	@Test
	void enablesWithDefaultsCreatesTheTableAndListsCommands() throws Exception {
		// Dropping the table first lets the test see the plugin create it on enable.
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		assertHas(server.start(), "[marriage] Marriage has been enabled!");
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.startsWith("# Enter your MySQL Database data") && config.contains("Port: '3306'"), config);
		assertEquals("marriage_couples\n", TestServer.sql("SHOW TABLES LIKE 'marriage_couples'"));
		assertHas(server.run("join A", "A /marry", "/marry"), "[A] /marry annul - Annuls a Marriage", "[console] /marry tphere - Teleport Married to you");
		assertHas(server.stop(), "[marriage] Marriage has been disabled.");
	}

	@Test
	void proposesAndAccepts() throws Exception {
		String out = married();
		assertHas(out, "[B] A wants to marry you. Type /marry accept or /marry deny.", "[A] B accepted your marriage!");
		assertTrue(Files.readString(Path.of("plugins/marriage/config.yml")).contains("Couple:\n  - A.B\n  - B.A\n"));
		assertHas(server.run("A /marry C"), "[A] §cYou are already Married! Type /marry annul to revoke your Marriage.");
		// C gets the already-married text on proposing to married B, and B's accept must add no
		// B.C couple.
		assertHas(server.run("C /marry B", "B /marry accept"), "[C] §cYou are already Married! Type /marry annul to revoke your Marriage.");
		assertFalse(Files.readString(Path.of("plugins/marriage/config.yml")).contains("B.C"));
		// A proposal with three names is refused.
		assertHas(server.run("C /marry A B C"), "[C] §cToo many arguments!");
	}

	@Test
	void deniesAndLetsOnlyTheAskedPlayerAnswer() throws Exception {
		server.start();
		server.run("join A", "join B", "join C", "A /marry B");
		// A bystander's accept or deny prints nothing at all.
		assertEquals("", server.run("C /marry accept", "C /marry deny"));
		assertHas(server.run("B /marry deny"), "[A] B denied your marriage!");
		assertFalse(server.run("B /marry accept").contains("accepted"));
	}

	@Test
	void teleports() throws Exception {
		married();
		assertHas(server.run("A /marry tp"), "[A] §aTeleporting to B...", "A teleported to B");
		assertHas(server.run("A /marry tphere"), "[A] §aTeleporting B to you...", "B teleported to A");
		// Once B quits, both teleport commands print only the offline notice.
		assertEquals("B left the game\n[A] §aYour partner is not online.\n[A] §aYour partner is not online.\n",
				server.run("quit B", "A /marry tp", "A /marry tphere"));
		assertHas(server.run("C /marry tp"), "[C] §cYou are not Married.");
	}

	@Test
	void annuls() throws Exception {
		married();
		assertHas(server.run("A /marry annul"), "[A] §aYou are now Single!", "[B] §aA annuled the marriage.");
		assertFalse(Files.readString(Path.of("plugins/marriage/config.yml")).contains("A.B"));
		assertHas(server.run("A /marry annul"), "[A] §cYou are not Married.");
		// After the annulment A may propose to B again.
		assertHas(server.run("A /marry B"), "[B] A wants to marry you. Type /marry accept or /marry deny.");
	}
}
