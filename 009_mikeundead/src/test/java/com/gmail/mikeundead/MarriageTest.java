/*
 * Tests the marriage plugin with Vault: default config, proposing, accepting, denying and listing,
 * refused proposals, teleports and divorce, Vault fees, gender rules, permissions and the MySQL
 * store. start builds a fresh server with the given settings and joins A, B and C; flat-file
 * couples are read from dataStorage.yml.
 */
package com.gmail.mikeundead;

import static org.bukkit.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.Vault;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MarriageTest {
	TestServer server;

	/**
	 * Alternating config paths and values go to the start with marriage/config.yml; a new server
	 * is built on each call so a test can restart with other settings.
	 */
	String start(Object... settings) throws Exception {
		server = new TestServer(Vault.class, marriage.class);
		return server.start("marriage/config.yml", settings) + server.run("join A", "join B", "join C");
	}

	@Test
	void enablesWithDefaultsAndListsCommands() throws Exception {
		assertHas(start(), "[marriage] Marriage has been enabled!");
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.contains("Typ: FlatFiles") && config.contains("Gender:\n  Enable: false"), config);
		// The flat-file store is created on enable even with no couples.
		assertTrue(Files.exists(Path.of("plugins/marriage/dataStorage.yml")));
		assertHas(server.run("A /marry", "/marry"), "[A] §b/marry divorce§f - divorces a Marriage.", "[console] §eMarriage v1.3 - commands");
		assertHas(server.stop(), "[marriage] Marriage has been disabled.");
	}

	@Test
	void checksForUpdatesOnAFirstStart() throws Exception {
		TestServer.assertChecksForUpdates(marriage.class, "marriage", "1.3.1");
	}

	@Test
	void proposesAcceptsDeniesAndLists() throws Exception {
		start();
		assertHas(server.run("A /marry D", "A /marry A", "B /marry accept"), "[A] §cThe player is not online.", "[A] §cYou can´t marry yourself!",
				"[B] §cYou have no marry requests.");
		assertHas(server.run("A /marry B", "B /marry deny"), "[A] §aMarriage proposal send to B", "[B] §cDenied As marriage proposal.",
				"[A] §cB denied your marriage proposal.");
		// The deny cleared the first proposal, so A proposes again before B accepts.
		assertHas(server.run("A /marry B", "B /marry accept", "C /marry list"), "[B] §aAccepted A marriage proposal.",
				"[A] §aB accepted your marriage proposal.", "[C] §aA + B");
	}

	@Test
	void leavesNoRefusedProposalToAccept() throws Exception {
		start();
		server.run("A /marry B", "B /marry accept");
		// The refused proposal to married B leaves B no request, and the store keeps only A and B.
		assertHas(server.run("C /marry B", "B /marry accept"), "[C] §cB is already Married!", "[B] §cYou have no marry requests.");
		assertEquals("A: A;B\nB: B;A\n", Files.readString(Path.of("plugins/marriage/dataStorage.yml")));
	}

	@Test
	void teleportsAndDivorces() throws Exception {
		start();
		server.run("A /marry B", "B /marry accept");
		assertHas(server.run("A /marry tp", "C /marry tp"), "[A] §aTeleporting to B...", "A teleported to B", "[C] §cYou are not Married.");
		assertHas(server.run("quit B", "A /marry tp"), "[A] §aYour partner is not online.");
		assertHas(server.run("join B", "A /marry divorce"), "[A] §aYou are now Single!", "[B] §aA divorced the marriage.");
		// After the divorce the list prints nothing.
		assertEquals("", server.run("C /marry list"));
	}

	@Test
	void chargesThroughVault() throws Exception {
		start("Economy.Enable", true);
		// A's 25.0 pays 10.00 to propose and 10.00 to teleport, leaving 5.00, too little to
		// divorce; C with no balance cannot pay to propose.
		TestServer.set("Vault/balances.yml", "A", 25.0);
		assertHas(server.run("A /marry B", "B /marry accept", "A /marry tp"), "[A] §cYou paid 10.00 and now have 15.00 left.",
				"[A] §aYou paid 10.00 and now have 5.00 left.", "A teleported to B");
		assertHas(server.run("A /marry divorce"), "[A] §cYou don t have enough money to divorce your marriage.");
		server.run("join D");
		assertEquals("[C] §cYou don t have enough money to marry.\n", server.run("C /marry D"));
	}

	@Test
	void chargesNoDivorceFeeToTheUnmarried() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		// The not-married text differs in case per store: married for FlatFiles, Married for
		// MySQL; the table is dropped above so the MySQL pass starts empty.
		for (String[] typ : new String[][] {{"FlatFiles", "married"}, {"MySQL", "Married"}}) {
			start("Economy.Enable", true, "Database.Typ", typ[0]);
			TestServer.set("Vault/balances.yml", "C", 10.0);
			assertEquals("[C] §cYou are not " + typ[1] + ".\n", server.run("C /marry divorce"));
		}
	}

	@Test
	void proposesOnlyToAnotherGender() throws Exception {
		// Two males are refused; D with no gender file may propose to A, but A cannot propose to
		// D.
		start("Gender.Enable", true);
		TestServer.set("Gender/A.yml", "gender", "male");
		TestServer.set("Gender/B.yml", "gender", "female");
		TestServer.set("Gender/C.yml", "gender", "male");
		assertHas(server.run("A /marry C", "A /marry B"), "[A] §cSorry! Gay marriage is here forbidden.", "[B] §aA wants to marry you. Type /marry accept or /marry deny.");
		assertHas(server.run("join D", "D /marry A", "A /marry D"), "[D] §aMarriage proposal send to A", "[A] §cD has no gender yet.");
	}

	@Test
	void needsPermissions() throws Exception {
		// With permissions on and none granted, tp and list share one refusal and the proposal
		// another; after the grant, tp fails only because A is unmarried.
		start("Permissions.Enable", true);
		assertHas(server.run("A /marry tp", "A /marry list"), "[A] §cYou dont have permissions to use this command.");
		assertHas(server.run("A /marry B"), "[A] §cYou dont have the Permissions to use this command.");
		TestServer.set("Vault/permissions.yml", "A", List.of("marriage.tp", "marriage.list", "marriage.request"));
		assertHas(server.run("A /marry B", "A /marry tp"), "[B] §aA wants to marry you. Type /marry accept or /marry deny.", "[A] §cYou are not Married.");
	}

	@Test
	void keepsCouplesOnMySQL() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		start("Database.Typ", "MySQL");
		server.run("join D", "A /marry B", "B /marry accept", "C /marry D", "D /marry accept");
		// The list names the accepting player first, and B, now married, has no request to deny.
		assertHas(server.run("A /marry list", "A /marry tp", "B /marry deny"), "[A] §aB + A", "[A] §aD + C", "A teleported to B", "[B] §cYou have no requests.");
		assertHas(server.run("A /marry divorce"), "[A] §aYou are now Single!", "[B] §aA divorced the marriage.");
		// The divorce deletes only A and B's row.
		assertEquals("D C\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
		// Neither married C nor divorced A has a pending request.
		assertHas(server.run("C /marry deny"), "[C] §cYou have no requests.");
		assertHas(server.run("A /marry deny"), "[A] §cYou have no requests.");
	}
}
