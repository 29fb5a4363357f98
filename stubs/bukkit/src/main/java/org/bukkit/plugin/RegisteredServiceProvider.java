package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's registered service, written for this project.
 */
public class RegisteredServiceProvider<T> {
	private final T provider;

	public RegisteredServiceProvider(T provider) {
		this.provider = provider;
	}

	public T getProvider() {
		return provider;
	}
}
