package com.gmail.mikeundead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MarriageTest {
	@Test
	void enablesWithDefaultsCreatesTheTableAndListsCommands() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		TestServer server = new TestServer(marriage.class);
		assertTrue(server.start().contains("[marriage] Marriage has been enabled!"));
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.startsWith("# Enter your MySQL Database data") && config.contains("Port: '3306'"), config);
		assertEquals("marriage_couples\n", TestServer.sql("SHOW TABLES LIKE 'marriage_couples'"));
		String list = server.run("join A", "A /marry", "/marry");
		assertTrue(list.contains("[A] /marry deny - Deny a Marriage"), list);
		assertTrue(list.contains("[console] /marry tphere - Teleport Married to you"), list);
		assertTrue(server.stop().contains("[marriage] Marriage has been disabled."));
	}
}
