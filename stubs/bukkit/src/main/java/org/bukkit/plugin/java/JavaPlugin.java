package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's JavaPlugin, written for this project. The server builds it from its
 * plugin.yml; its data folder is plugins/NAME under the working directory, its resources come
 * from its own jar or classes folder only, and its logger prints on the server's console.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor {
	private Server server;
	private String name;
	private ClassLoader resources;
	private Logger logger;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	public final void init(Server server, Map<String, Object> description, ClassLoader resources) {
		this.server = server;
		this.name = String.valueOf(description.get("name"));
		this.resources = resources;
		this.logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				server.print("[" + name + "] " + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(server.getOut());
				}
			}
		};
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			// Only each command's usage is read from plugin.yml; aliases and other entries are
			// ignored, so a command answers to its own name only.
			declared.forEach((command, entry) -> commands.put(command.toLowerCase(), new PluginCommand(command,
					entry == null || entry.get("usage") == null ? "/" + command : entry.get("usage").toString(), this)));
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return new File("plugins", name);
	}

	public InputStream getResource(String filename) {
		return resources.getResourceAsStream(filename);
	}

	/**
	 * Bukkit also accepts a name prefixed with the plugin's name and a colon, and aliases, but
	 * this lookup does not.
	 */
	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}
}
