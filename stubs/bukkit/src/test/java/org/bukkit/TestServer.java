package org.bukkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts plugins from their own classes the way the console server does, for the parts' tests,
 * and hands back what the server printed since the last call.
 */
public class TestServer {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Class<?>[] mains;
	private Server server;
	private static HttpServer http;

	/** Empties the working directory's plugins folder; mains name the plugins in load order. */
	public TestServer(Class<?>... mains) throws IOException {
		this.mains = mains;
		if (new File("plugins").exists()) {
			try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	public String start() throws Exception {
		server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8));
		for (Class<?> main : mains) {
			server.load(main.getProtectionDomain().getCodeSource().getLocation());
		}
		server.enable();
		return take();
	}

	/** Starts on the empty folder; with settings (path, value, ...) it stops, sets them in file and starts again. */
	public String start(String file, Object... settings) throws Exception {
		String log = start();
		if (settings.length > 0) {
			stop();
			for (int i = 0; i < settings.length; i += 2) {
				set(file, (String) settings[i], settings[i + 1]);
			}
			log = start();
		}
		return log;
	}

	public String run(String... lines) {
		for (String line : lines) {
			server.run(line);
		}
		return take();
	}

	public String stop() {
		server.disable();
		return take();
	}

	private String take() {
		String printed = out.toString(StandardCharsets.UTF_8);
		out.reset();
		return printed;
	}

	public static void assertHas(String out, String... lines) {
		for (String line : lines) {
			assertTrue(out.contains(line + "\n"), out);
		}
	}

	/** Starts main on an empty folder for each answer of the update server: version, another one, none. */
	public static void assertChecksForUpdates(Class<?> main, String name, String version) throws Exception {
		String[][] answers = {{version, "Plugin is up-2-date"}, {version + ".9", "Plugin is outdated. Please update to the newest version."},
			{null, "Couldnt download version info. Please try it again later."}};
		for (String[] answer : answers) {
			serveVersion(answer[0]);
			assertHas(new TestServer(main).start(), "[" + name + "] " + answer[1]);
		}
	}

	/** Sets a value in a YAML file under plugins/, as a server owner edits it. */
	public static void set(String file, String path, Object value) throws IOException {
		File yml = new File("plugins", file);
		yml.getParentFile().mkdirs();
		YamlConfiguration config = new YamlConfiguration();
		if (yml.exists()) {
			config.load(yml);
		}
		config.set(path, value);
		config.save(yml);
	}

	/** Runs SQL on the database Minecraft; a query gives its rows, one line each. */
	public static String sql(String statement) throws SQLException {
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/Minecraft", "root", "root");
				Statement query = conn.createStatement()) {
			StringBuilder rows = new StringBuilder();
			if (query.execute(statement)) {
				ResultSet rs = query.getResultSet();
				while (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? " " : "\n");
					}
				}
			}
			return rows.toString();
		}
	}

	/**
	 * Answers every HTTP request made through the proxy settings with version as the body, or,
	 * for null, points them at a port where nothing answers.
	 */
	public static void serveVersion(String version) throws IOException {
		if (http != null) {
			http.stop(0);
		}
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		http.createContext("/", exchange -> {
			byte[] body = ("0.1\n" + version + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		if (version == null) {
			http.stop(0);
			http = null;
		}
	}
}
