package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's plugin manager, written for this project: it knows the server's plugins
 * and hands each event to the listeners' handlers that take it.
 */
public class PluginManager {
	private final Server server;
	private final List<JavaPlugin> plugins;
	private final List<Listener> listeners = new ArrayList<>();

	public PluginManager(Server server, List<JavaPlugin> plugins) {
		this.server = server;
		this.plugins = plugins;
	}

	public Plugin getPlugin(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * The plugin argument is ignored here, while Bukkit refuses a plugin that is not enabled and
	 * ties the handlers to it.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	public void callEvent(Object event) {
		for (Listener listener : listeners) {
			// Only public handler methods are found here, and they run in no priority order.
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (Exception e) {
						server.print("Could not pass event " + event.getClass().getSimpleName() + " to " + listener.getClass().getName());
						e.printStackTrace(server.getOut());
					}
				}
			}
		}
	}
}
