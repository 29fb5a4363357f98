/*
 * Unlike Bukkit, where Server is an interface that the running server implements, this is a
 * concrete class with its own main loop. It loads plugins in command-line order and ignores the
 * depend and softdepend lists in plugin.yml.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server, written for this project: a console server that hosts the plugin
 * jars named on its command line, in that order, and reads console lines (see README.md). A
 * plugin sees the classes of the plugins loaded before it.
 */
public class Server {
	private final PrintStream out;
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager(this, plugins);
	private final ServicesManager servicesManager = new ServicesManager();
	private final World world = new World();
	private ClassLoader loader = Server.class.getClassLoader();
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print("[console] " + message);
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}
	};

	public Server(PrintStream out) {
		this.out = out;
		// Bukkit.setServer refuses a second server, but here each new Server replaces the last
		// one, so Bukkit.getPlayer reaches whichever was built most recently.
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		for (String jar : args) {
			server.load(new File(jar).toURI().toURL());
		}
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			server.run(line);
		}
		server.disable();
	}

	/** Loads the plugin whose jar or classes folder is at url, by its own plugin.yml. */
	public void load(URL url) throws Exception {
		loader = new URLClassLoader(new URL[] {url}, loader);
		ClassLoader own = new URLClassLoader(new URL[] {url}, null);
		try (InputStream description = own.getResourceAsStream("plugin.yml")) {
			Map<String, Object> yml = new Yaml().load(description);
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.get("main").toString()).getDeclaredConstructor().newInstance();
			plugin.init(this, yml, own);
			plugins.add(plugin);
		}
	}

	public void enable() {
		for (JavaPlugin plugin : plugins) {
			print("[" + plugin.getName() + "] Enabling " + plugin.getName());
			try {
				plugin.onEnable();
			} catch (Throwable e) {
				print("Error occurred while enabling " + plugin.getName());
				e.printStackTrace(out);
			}
		}
	}

	public void disable() {
		for (int i = plugins.size() - 1; i >= 0; i--) {
			print("[" + plugins.get(i).getName() + "] Disabling " + plugins.get(i).getName());
			try {
				plugins.get(i).onDisable();
			} catch (Throwable e) {
				print("Error occurred while disabling " + plugins.get(i).getName());
				e.printStackTrace(out);
			}
		}
	}

	/** One console line, one of the words that README.md lists; a line it can't read is said so. */
	public void run(String line) {
		try {
			read(line);
		} catch (IllegalArgumentException e) {
			print("Unknown console line: " + line);
		}
	}

	private void read(String line) {
		String[] words = line.trim().split(" +");
		if (words[0].startsWith("/")) {
			dispatch(console, line.trim().substring(1));
		} else if (words.length > 1 && words[1].startsWith("/")) {
			Player player = getPlayer(words[0]);
			if (player == null) {
				print(words[0] + " is not online");
			} else {
				dispatch(player, line.trim().substring(words[0].length()).trim().substring(1));
			}
		} else if (words[0].equals("join") && words.length == 2) {
			Player player = new Player(words[1], this);
			players.put(words[1].toLowerCase(), player);
			print(words[1] + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit") && words.length == 2 && getPlayer(words[1]) != null) {
			pluginManager.callEvent(new PlayerQuitEvent(getPlayer(words[1])));
			players.remove(words[1].toLowerCase());
			print(words[1] + " left the game");
		} else if (words[0].equals("give") && words.length > 2 && getPlayer(words[1]) != null) {
			Material type = Material.valueOf(words[2].toUpperCase());
			getPlayer(words[1]).setItemInHand(new ItemStack(type, words.length > 3 ? Integer.parseInt(words[3]) : 1));
			print(words[1] + " holds " + getPlayer(words[1]).getItemInHand());
		} else if (words[0].equals("inv") && words.length == 2 && getPlayer(words[1]) != null) {
			Player player = getPlayer(words[1]);
			print(words[1] + " holds " + (player.getItemInHand() == null ? "nothing" : player.getItemInHand()) + " and has " + player.getInventory());
		} else if (words[0].equals("set") && words.length == 5) {
			block(words, 1).setType(Material.valueOf(words[4].toUpperCase()));
		} else if (words[0].equals("spread") && words.length == 7) {
			Block source = block(words, 1);
			Block target = block(words, 4);
			// Bukkit's BlockSpreadEvent can be cancelled to stop the spread. This one has no
			// cancel flag, so the target always takes the source's type after the listeners run.
			pluginManager.callEvent(new BlockSpreadEvent(target, source));
			target.setType(source.getType());
		} else if (words[0].equals("block") && words.length == 4) {
			print(block(words, 1).toString());
		} else if (!line.isBlank()) {
			print("Unknown console line: " + line);
		}
	}

	private Block block(String[] words, int from) {
		return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
	}

	private void dispatch(CommandSender sender, String text) {
		String[] words = text.split(" +");
		PluginCommand command = null;
		for (JavaPlugin plugin : plugins) {
			if (command == null) {
				command = plugin.getCommand(words[0]);
			}
		}
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return;
		}
		try {
			if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
				for (String usage : command.getUsage().replace("<command>", words[0]).split("\n")) {
					sender.sendMessage(usage);
				}
			}
		} catch (Throwable e) {
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			e.printStackTrace(out);
		}
	}

	public void print(String line) {
		out.println(line);
	}

	public PrintStream getOut() {
		return out;
	}

	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	/**
	 * Bukkit sends a broadcast to each online player, but here only the console prints it; the
	 * number of players is still returned.
	 */
	public int broadcastMessage(String message) {
		print("[broadcast] " + message);
		return players.size();
	}
}
