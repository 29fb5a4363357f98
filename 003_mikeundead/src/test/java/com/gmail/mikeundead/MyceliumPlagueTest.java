/*
 * Drives MyceliumPlague on a test server with scripted world commands and checks which blocks turn
 * to mycelium after a spread, first with the shipped list and then with an edited one.
 */
package com.gmail.mikeundead;

import static org.bukkit.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.TestServer;
import org.junit.jupiter.api.Test;

class MyceliumPlagueTest {
	/**
	 * Mycelium at 0 0 0 spreads to 1 0 0, next to grass, dirt and sand, with another dirt block
	 * two steps away; the block lines print each result.
	 */
	static final String[] AROUND = {"set 0 0 0 MYCELIUM", "set 1 0 0 DIRT", "set 2 0 0 GRASS", "set 1 0 1 DIRT", "set 1 1 0 SAND", "set 3 0 0 DIRT",
		"spread 0 0 0 1 0 0", "block 1 0 0", "block 2 0 0", "block 1 0 1", "block 1 1 0", "block 3 0 0"};

	@Test
	void myceliumInfectsTheListedNeighbours() throws Exception {
		TestServer server = new TestServer(MyceliumPlague.class);
		assertHas(server.start(), "[MyceliumPlague] MyceliumPlague has been enabled.");
		assertHas(server.run(AROUND), "1 0 0 is MYCELIUM", "2 0 0 is MYCELIUM", "1 0 1 is MYCELIUM", "1 1 0 is SAND", "3 0 0 is DIRT");
		// The source at 5 0 0 is dirt, not mycelium, so this spread must change nothing.
		assertFalse(server.run("set 5 0 0 DIRT", "spread 5 0 0 4 0 0", "block 3 0 0", "block 5 0 0").contains("MYCELIUM"));
	}

	@Test
	void obeysAnEditedList() throws Exception {
		TestServer server = new TestServer(MyceliumPlague.class);
		// The first start writes the default config.yml; the set call then leaves SAND as the only
		// entry before the restart reads it.
		server.start();
		server.stop();
		TestServer.set("MyceliumPlague/config.yml", "InfectableBlocks", List.of("SAND"));
		server.start();
		assertHas(server.run(AROUND), "1 0 0 is MYCELIUM", "2 0 0 is GRASS", "1 0 1 is DIRT", "1 1 0 is MYCELIUM");
	}
}
