package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's YAML configuration, written for this project: SnakeYAML parses and writes
 * it, one "key: value" line for each top-level value and nothing at all when it is empty.
 */
public class YamlConfiguration extends FileConfiguration {
	@Override
	public void loadFromString(String contents) {
		Object data = new Yaml().load(contents);
		root = data instanceof Map<?, ?> map ? sections(map) : new LinkedHashMap<>();
	}

	private static Map<String, Object> sections(Map<?, ?> map) {
		Map<String, Object> section = new LinkedHashMap<>();
		map.forEach((key, value) -> section.put(String.valueOf(key), value instanceof Map<?, ?> child ? sections(child) : value));
		return section;
	}

	@Override
	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return root.isEmpty() ? "" : new Yaml(options).dump(root);
	}
}
