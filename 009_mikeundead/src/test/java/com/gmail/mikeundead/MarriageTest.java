package com.gmail.mikeundead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MarriageTest {
	@Test
	void enablesWithDefaultsAndListsCommands() throws Exception {
		TestServer server = new TestServer(marriage.class);
		assertTrue(server.start().contains("[marriage] Marriage has been enabled!"));
		String config = Files.readString(Path.of("plugins/marriage/config.yml"));
		assertTrue(config.contains("Typ: FlatFiles") && config.contains("Gender:"), config);
		assertTrue(Files.exists(Path.of("plugins/marriage/dataStorage.yml")));
		String list = server.run("join A", "A /marry", "/marry");
		assertTrue(list.contains("[A] §b/marry divorce§f - divorces a Marriage."), list);
		assertTrue(list.contains("[console] §eMarriage v1.3 - commands"), list);
		assertTrue(server.stop().contains("[marriage] Marriage has been disabled."));
	}

	@Test
	void createsTheTableOnMySQL() throws Exception {
		TestServer server = new TestServer(marriage.class);
		TestServer.sql("DROP TABLE IF EXISTS marriage_couples");
		server.start();
		server.stop();
		TestServer.set("marriage/config.yml", "Database.Typ", "MySQL");
		server.start();
		assertEquals("marriage_couples\n", TestServer.sql("SHOW TABLES LIKE 'marriage_couples'"));
		server.stop();
	}
}
