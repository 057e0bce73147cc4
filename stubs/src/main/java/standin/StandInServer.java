// Stand-in for a Minecraft server that runs Bukkit plug-ins, with no game and no network: it loads
// every jar in ./plugins the way a server does (plugin.yml, main class, onEnable), then takes
// server list pings, players and commands as console lines. Its main thread runs the console lines
// and 20 scheduler ticks a second.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

public class StandInServer implements Server {
	private static final String MOTD = "A Minecraft Server";
	private static final int MAX_PLAYERS = 20;

	private record Icon(String getName) implements CachedServerIcon {
	}

	private final File folder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Set<String> ops = new HashSet<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		@Override
		public void sendMessage(String message) {
			out.println(message);
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public boolean hasPermission(String name) {
			return true;
		}
	};

	// folder is the server's run folder, holding plugins/; out gets all that the server prints.
	public StandInServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		StandInServer server = new StandInServer(new File("."), out);
		server.loadPlugins();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		out.println("Done. Type ping <address>, join <name> <address>, op <name>, as <name> <command>, a command, or stop.");
		long nextTick = System.nanoTime();
		while (true) {
			String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
			if (line != null) {
				if (!server.handle(line)) {
					break;
				}
			} else {
				server.scheduler.tick();
				nextTick += TimeUnit.MILLISECONDS.toNanos(50);
			}
		}
		System.exit(0);
	}

	// Loads every jar in plugins/, then enables them in that order.
	public void loadPlugins() throws Exception {
		File[] jars = Objects.requireNonNullElse(new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar")),
				new File[0]);
		// Jars load and enable in file-name order, where a Bukkit server orders plug-ins by the
		// depend and softdepend lists of plugin.yml.
		Arrays.sort(jars);
		for (File jar : jars) {
			PluginDescriptionFile description;
			try (JarFile jarFile = new JarFile(jar)) {
				description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
			}
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
			JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor()
					.newInstance();
			plugin.init(this, description, jar, logger(description.getName()));
			// Only the command names are registered; aliases that plugin.yml lists are ignored,
			// unlike a Bukkit server.
			for (String command : description.getCommands().keySet()) {
				commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command));
			}
			plugins.add(plugin);
		}
		for (JavaPlugin plugin : plugins) {
			plugin.getLogger().info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
			plugin.onEnable();
		}
	}

	private Logger logger(String name) {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(out);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logger;
	}

	// Runs one console line; false after stop.
	public boolean handle(String line) {
		String[] words = line.trim().split("\\s+", 3);
		try {
			switch (words[0]) {
			case "":
				break;
			case "ping":
				ping(InetAddress.getByName(words[1]));
				break;
			case "join":
				join(words[1], InetAddress.getByName(words[2]));
				break;
			case "op":
				ops.add(words[1].toLowerCase(Locale.ROOT));
				out.println("Made " + words[1] + " a server operator");
				break;
			case "as":
				Player player = getPlayer(words[1]);
				if (player == null) {
					out.println(words[1] + " is not online");
				} else {
					dispatch(player, words.length > 2 ? words[2] : "");
				}
				break;
			case "stop":
				// Plug-ins are disabled in the order they were enabled; a Bukkit server disables
				// them from the last to the first.
				for (JavaPlugin plugin : plugins) {
					plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
					plugin.onDisable();
				}
				plugins.clear();
				return false;
			default:
				dispatch(console, line.trim());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			out.println("Missing a word: ping <address>, join <name> <address>, op <name>, as <name> <command>");
		} catch (Exception e) {
			out.println("Error: " + e);
		}
		return true;
	}

	private void ping(InetAddress address) {
		ServerListPingEvent event = new ServerListPingEvent(address, MOTD, players.size(), MAX_PLAYERS);
		pluginManager.callEvent(event);
		out.println("MOTD: " + event.getMotd());
		out.println("Players: " + event.getNumPlayers() + "/" + event.getMaxPlayers());
		out.println("Icon: " + (event.getServerIcon() == null ? "none" : event.getServerIcon().getName()));
	}

	private void join(String name, InetAddress address) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		// The pre-login event runs on the main thread here and nothing it carries can refuse the
		// join, where a Bukkit server fires it off the main thread.
		pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, address, uuid));
		Player player = new Player() {
			// The port is made up from the number of players online, not taken from a client.
			private final InetSocketAddress socket = new InetSocketAddress(address, 50000 + players.size());

			@Override
			public void sendMessage(String message) {
				out.println("[to " + name + "] " + message);
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public InetSocketAddress getAddress() {
				return socket;
			}

			@Override
			public boolean hasPermission(String permission) {
				// Only an operator gets any permission here; a Bukkit server also grants
				// permissions whose default is true to every player.
				return ops.contains(name.toLowerCase(Locale.ROOT));
			}
		};
		// A second join with the same name, in any letter case, replaces the first Player without
		// a quit, where a Bukkit server kicks the first.
		players.put(name.toLowerCase(Locale.ROOT), player);
		out.println(name + " joined the game");
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	private void dispatch(CommandSender sender, String commandLine) {
		String[] words = commandLine.replaceFirst("^/", "").split("\\s+");
		PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
		} else {
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return players.values();
	}

	@Override
	public Player getPlayer(String name) {
		return players.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public CachedServerIcon loadServerIcon(File file) throws Exception {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IllegalArgumentException(file.getName() + " is not an image");
		}
		if (image.getWidth() != 64 || image.getHeight() != 64) {
			throw new IllegalArgumentException("Must be 64 pixels wide and 64 pixels high");
		}
		return new Icon(file.getName());
	}

	@Override
	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase(Locale.ROOT));
	}
}
