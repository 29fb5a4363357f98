/*
 * Exercises the marriage plugin with Vault on a test server: proposals, accepting and denying,
 * listing, teleports, partner online notices, divorce, Vault charges, priest marriages, gender
 * rules, permissions and storage in a flat file or a MySQL table. Each test calls start with
 * config settings, drives players A, B and C by command lines and matches the messages they
 * receive. Couples are read back from dataStorage.yml or from the marriage_couples table.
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
	 * is built on each call, so one test can start again with other settings, and the returned
	 * text joins the start output with the join output.
	 */
	String start(Object... settings) throws Exception {
		server = new TestServer(Vault.class, marriage.class);
		return server.start("marriage/config.yml", settings) + server.run("join A", "join B", "join C");
	}

	/**
	 * Reads the flat-file couple store; an empty string means no couple is kept.
	 */
	static String couples() throws Exception {
		return Files.readString(Path.of("plugins/marriage/dataStorage.yml"));
	}

	@Test
	void enablesWithDefaultsAndListsCommands() throws Exception {
		assertHas(start(), "[marriage] Marriage has been enabled!");
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.contains("Typ: FlatFiles") && config.contains("Announcements: true"), config);
		// A fresh start keeps no couples, so the store is empty.
		assertEquals("", couples());
		assertTrue(Files.readString(Path.of("plugins/marriage/messages.yml")).contains("Tp: Teleport to <Playername>..."));
		assertHas(server.run("A /marry", "/marry"), "[A] §b/marry divorce§f - divorces a Marriage.", "[console] §eMarriage v1.4 - commands");
		assertHas(server.stop(), "[marriage] Marriage has been disabled.");
	}

	@Test
	void checksForUpdatesOnAFirstStart() throws Exception {
		TestServer.assertChecksForUpdates(marriage.class, "marriage", "1.4");
	}

	@Test
	void proposesAcceptsDeniesAndLists() throws Exception {
		start();
		// Covers an offline target, proposing to oneself and accepting with no pending request.
		assertHas(server.run("A /marry D", "B /marry B", "B /marry accept"), "[A] §cThe player is not online.", "[B] §cYou cant marry yourself.",
				"[B] §cYou have no requests");
		// C cannot answer A's proposal to B; only B's deny reaches both players.
		assertHas(server.run("A /marry B", "C /marry accept", "C /marry deny", "B /marry deny"), "[A] §aMarriage proposal send to B",
				"[B] §aA wants to marry you. Type /marry accept or /marry deny.", "[C] §cYou have no requests",
				"[B] §cYou denied As marriage proposal.", "[A] §cB denied your marriage proposal.");
		// The deny cleared B's request, so the first accept fails and A must propose again before
		// B's accept marries them.
		assertHas(server.run("B /marry accept", "A /marry B", "B /marry accept"), "[B] §cYou have no requests", "[B] §aYou accepted As marriage proposal.",
				"[A] §aB accepted your marriage proposal.", "[broadcast] A is now married with B");
		// Each partner gets one line naming both, the own name first.
		assertEquals("A: A;B\nB: B;A\n", couples());
		assertHas(server.run("C /marry list", "A /marry C"), "[C] §aA + B", "[A] §cYou are already Married! Type /marry divorce to revoke your Marriage.");
	}

	@Test
	void leavesNoRefusedProposalToAccept() throws Exception {
		// A's 10.0 covers the 10.00 proposal fee seen in chargesThroughVault.
		start("Economy.Enable", true);
		TestServer.set("Vault/balances.yml", "A", 10.0);
		server.run("A /marry B", "B /marry accept", "join D");
		// B is already married and C, with no balance set, cannot pay to propose to D, so neither
		// B nor D has a request to accept.
		assertHas(server.run("C /marry B", "B /marry accept", "C /marry D", "D /marry accept"), "[C] §cB is already Married!",
				"[B] §cYou have no requests", "[C] §cYou have not enough money", "[D] §cYou have no requests");
		assertEquals("A: A;B\nB: B;A\n", couples());
	}

	@Test
	void teleportsDivorcesAndTellsWhoIsOnline() throws Exception {
		start();
		server.run("A /marry B", "B /marry accept");
		// Teleporting needs a partner, so unmarried C is refused.
		assertHas(server.run("A /marry tp", "C /marry tp"), "[A] §aTeleport to B...", "A teleported to B", "[C] §cYou are not Married");
		// A is told when B quits; after A quits too, B rejoining finds the partner offline.
		assertHas(server.run("quit B", "A /marry tp", "quit A", "join B"), "[A] §aYour partner has gone offline.", "[A] §aYour partner is not online.",
				"[B] §aYour partner is not online.");
		assertHas(server.run("join A"), "[A] §aYour partner is online.", "[B] §aYour partner has come online.");
		// The first divorce removes the couple, so the second is refused and the store ends empty.
		assertHas(server.run("A /marry divorce", "A /marry divorce"), "[A] §aYou divorced your marriage with B.", "[B] §aA has divorced your marriage.",
				"[A] §cYou are not Married");
		assertEquals("", couples());
	}

	@Test
	void priestMarriesTwoPlayers() throws Exception {
		// With the priest option on, A holding only marriage.request is sent to the priest, while
		// C holding marriage.priest sees the two-name form and marries A and B with it.
		start("Permissions.Enable", true, "Marriage.Priest", true);
		TestServer.set("Vault/permissions.yml", "A", List.of("marriage.request"));
		TestServer.set("Vault/permissions.yml", "C", List.of("marriage.priest"));
		assertHas(server.run("A /marry B", "C /marry"), "[A] Please visit the Priest to marry someone.",
				"[C] §b/marry <Playername> <OtherPlayername>§f - Marry two Persons.");
		assertHas(server.run("C /marry A B"), "[C] §aYou married B with A", "[A] §aThe Priest C has married you with B",
				"[B] §aThe Priest C has married you with A");
		assertEquals("A: A;B\nB: B;A\n", couples());
	}

	@Test
	void chargesThroughVault() throws Exception {
		// Announcements off must suppress the broadcast an accepted marriage otherwise sends.
		start("Economy.Enable", true, "Marriage.Announcements", false);
		// A starts with 25.0: the proposal costs 10.00 leaving 15.00 and the teleport another
		// 10.00 leaving 5.00, too little to divorce until the balance is reset to 10.0, which then
		// leaves 0.00.
		TestServer.set("Vault/balances.yml", "A", 25.0);
		String out = server.run("A /marry B", "B /marry accept", "A /marry tp");
		assertHas(out, "[A] §cYou paid 10.00 and now have 15.00 left.", "[A] §aYou paid 10.00 and now have 5.00 left.", "[A] §aTeleport to B...");
		assertFalse(out.contains("[broadcast]"));
		assertHas(server.run("A /marry divorce"), "[A] §cYou have not enough money");
		TestServer.set("Vault/balances.yml", "A", 10.0);
		assertHas(server.run("A /marry divorce"), "[A] §cYou paid 10.00 and now have 0.00 left.", "[B] §aA has divorced your marriage.");
	}

	@Test
	void chargesNoDivorceFeeToTheUnmarried() throws Exception {
		// Dropping the table gives the MySQL pass an empty store; under both stores an unmarried C
		// holding 10.0 gets only the not-married reply and no charge message.
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		for (String typ : List.of("FlatFiles", "MySQL")) {
			start("Economy.Enable", true, "Database.Typ", typ);
			TestServer.set("Vault/balances.yml", "C", 10.0);
			assertEquals("[C] §cYou are not Married\n", server.run("C /marry divorce"));
		}
	}

	@Test
	void proposesOnlyToAnotherGender() throws Exception {
		// Genders come from per-player files under Gender: two males are refused, and D with no
		// file may propose to A while A cannot propose to D.
		start("Gender.Enable", true);
		TestServer.set("Gender/A.yml", "gender", "male");
		TestServer.set("Gender/B.yml", "gender", "female");
		TestServer.set("Gender/C.yml", "gender", "male");
		assertHas(server.run("A /marry C", "A /marry B"), "[A] §cSorry! Gay marriage is here forbidden.", "[B] §aA wants to marry you. Type /marry accept or /marry deny.");
		assertHas(server.run("join D", "D /marry A", "A /marry D"), "[D] §aMarriage proposal send to A", "[A] §cD has no gender yet.");
	}

	@Test
	void needsPermissions() throws Exception {
		// With permissions on and none granted, tp and list share one refusal text and request and
		// divorce another; after the grant, divorce fails only because A is unmarried.
		start("Permissions.Enable", true);
		assertHas(server.run("A /marry tp", "A /marry list"), "[A] §cYou dont have permissions to use this command.");
		assertHas(server.run("A /marry B", "A /marry divorce"), "[A] §cYou dont have the Permissions to use this command.");
		TestServer.set("Vault/permissions.yml", "A", List.of("marriage.tp", "marriage.list", "marriage.request"));
		assertHas(server.run("A /marry B", "A /marry tp", "A /marry divorce"), "[B] §aA wants to marry you. Type /marry accept or /marry deny.",
				"[A] §cYou are not Married");
	}

	@Test
	void keepsCouplesOnMySQL() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		start("Database.Typ", "MySQL");
		server.run("join D", "join E", "A /marry B", "B /marry accept", "C /marry D", "D /marry accept");
		assertHas(server.run("A /marry list", "A /marry tp", "E /marry deny"), "[A] §aB + A", "[A] §aD + C", "A teleported to B", "[E] §cYou have no requests");
		assertHas(server.run("quit B", "quit A", "join A"), "[A] §aYour partner has gone offline.", "[A] §aYour partner is not online.");
		assertHas(server.run("join B"), "[B] §aYour partner is online.", "[A] §aYour partner has come online.");
		assertHas(server.run("A /marry divorce"), "[A] §aYou divorced your marriage with B.", "[B] §aA has divorced your marriage.");
		// After A's divorce only C and D's row is left, with D, who accepted, in playerA.
		assertEquals("D C\n", TestServer.sql("SELECT playerA, playerB FROM marriage_couples"));
	}
}
