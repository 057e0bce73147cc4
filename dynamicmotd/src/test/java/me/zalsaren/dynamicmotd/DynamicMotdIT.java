/*
 * Runs the built DynamicMotd jar inside a StandInServer and checks its effects end to end. Console
 * lines such as "ping", "join", "op" and "as" drive the events, and the tests assert on the
 * captured output and on the files under plugins/DynamicMotd, advancing scheduler ticks by hand.
 * One WebServices instance, started before all tests and reached through the JVM proxy settings,
 * serves skins and the version that the update check reads. Settings are changed through set,
 * which edits the running plugin's in-memory config, so every test calls start first, and each
 * test's server is stopped afterwards.
 */
package me.zalsaren.dynamicmotd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebServices;

/**
 * Each test starts the stand-in server on a new run folder with the built plug-in jar in plugins/,
 * and types console lines at it. The web services stand-in answers the plug-in's downloads and
 * update check through the proxy settings.
 */
class DynamicMotdIT {
	/**
	 * Shared by every test: WebServices reads skins/ and versions.properties from here, so a test
	 * that changes either file affects later tests unless it puts it back.
	 */
	private static File web;

	@TempDir
	File dir;
	private StandInServer server;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeAll
	static void startWebServices(@TempDir File folder) throws Exception {
		web = folder;
		new File(web, "skins").mkdir();
		// The plugin's onEnable downloads the MHF_Question head and render, so this skin must be
		// in place before any start.
		Files.copy(Path.of("../stubs/skins/MHF_Question.png"), web.toPath().resolve("skins/MHF_Question.png"));
		versions("9.9");
		int port = new WebServices(new File(web, "skins"), new File(web, "versions.properties"), new File("../stubs/standin.p12")).start(0);
		// HttpURLConnection honours these system properties, so the plugin's plain-HTTP update
		// check and its HTTPS downloads all go to the local port instead of the public hosts.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
		}
		// Trusting the same keystore that WebServices presents lets HTTPS requests through the
		// proxy pass certificate checks.
		System.setProperty("javax.net.ssl.trustStore", "../stubs/standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", WebServices.PASSWORD);
	}

	@AfterEach
	void stop() {
		// Stops the server from the last start; a test that restarts has to stop its earlier
		// server itself, as the startup test does.
		server.handle("stop");
	}

	private String start() throws Exception {
		File plugins = new File(dir, "plugins");
		plugins.mkdirs();
		// REPLACE_EXISTING lets a test call start a second time on the same run folder.
		Files.copy(Path.of("target/DynamicMotd.jar"), plugins.toPath().resolve("DynamicMotd.jar"), StandardCopyOption.REPLACE_EXISTING);
		// Cleared so that the returned string holds only this start's output, including the
		// update-check log.
		out.reset();
		server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
		server.loadPlugins();
		return out.toString(StandardCharsets.UTF_8);
	}

	private String run(String... lines) {
		// Each helper clears the shared buffer first, so it returns only the output produced
		// during its own call.
		out.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private String ticks(int count) {
		out.reset();
		for (int i = 0; i < count; i++) {
			// Delayed plugin tasks run only here, so a task delayed by 20 ticks appears on the
			// twentieth call.
			server.getScheduler().tick();
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void set(String path, Object value) {
		// Changes only the running plugin's in-memory config, which listeners read at each event,
		// and saves nothing to config.yml. It needs a started server, because getInstance is null
		// otherwise.
		DynamicMotd.getInstance().getConfig().set(path, value);
	}

	private File data(String name) {
		return new File(dir, "plugins/DynamicMotd/" + name);
	}

	private static void versions(String version) throws Exception {
		// 31254 is the resource number the plugin sends in its update request, so this sets the
		// version that the plugin reads back.
		Files.writeString(new File(web, "versions.properties").toPath(), "31254=" + version + "\n");
	}

	// A skin whose face is one colour.
	private static void skin(String name, int rgb) throws Exception {
		BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 64; i++) {
			// i runs from 0 to 63, so x = 8 + i % 8 and y = 8 + i / 8 cover the 8x8 square from
			// (8,8) to (15,15); for example, i = 9 paints (9,9). Every other pixel stays fully
			// transparent.
			skin.setRGB(8 + i % 8, 8 + i / 8, rgb);
		}
		ImageIO.write(skin, "png", new File(web, "skins/" + name + ".png"));
	}

	private static void image(File file, int size, int rgb) throws Exception {
		// TYPE_INT_RGB has no alpha, so every pixel is opaque and ImageMessage draws a character
		// for each of them.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < size * size; i++) {
			image.setRGB(i % size, i / size, rgb);
		}
		ImageIO.write(image, "png", file);
	}

	private static BufferedImage read(File file) throws Exception {
		return ImageIO.read(file);
	}

	private static String hash(String address) throws Exception {
		// players.yml keys each address by its SHA-256 in lowercase hex, which is what the
		// players.yml assertions look up.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void startWritesFilesDownloadsDefaultHeadsAndChecksForUpdates() throws Exception {
		String log = start();
		// The jar reports version 1.0 while versions.properties holds 9.9, so the plugin logs an
		// update notice.
		assertTrue(log.contains("You are using version 1.0, please update to 9.9!"), log);
		assertTrue(Files.readString(data("players.yml").toPath()).startsWith("# Player Information"));
		for (String folder : new String[] { "server-icons", "player-heads", "join-images" }) {
			assertTrue(data(folder).isDirectory(), folder);
		}
		assertEquals(64, read(data("player-heads/default.png")).getWidth());
		assertEquals(64, read(data("player-heads/default_render.png")).getHeight());
		// saveDefaultConfig writes only when config.yml is missing, so the second start must keep
		// this edited file, including its marker comment.
		Files.writeString(data("config.yml").toPath(), "# kept\nmax-players: 5\ncheck-for-updates: true\n");
		versions("1.0");
		run("stop");
		// onDisable clears the static instance when the server stops.
		assertNull(DynamicMotd.getInstance());

		log = start();
		assertTrue(log.contains("You are using the latest version of DynamicMotd!"), log);
		assertTrue(Files.readString(data("config.yml").toPath()).startsWith("# kept"));
		// Puts the shared version back to 9.9 for tests that expect an update.
		versions("9.9");
	}

	@Test
	void motdFollowsTheAddress() throws Exception {
		start();
		// An address not yet in players.yml gets the new-player MOTD; after a join from it, the
		// MOTD welcomes the player back by name.
		assertTrue(run("ping 10.0.0.1").contains("MOTD: §eWelcome, new player!"));
		run("join Steve 10.0.0.1");
		assertTrue(run("ping 10.0.0.1").contains("MOTD: §aWelcome back, §6Steve§a!"));
	}

	@Test
	void randomMotdKeepsPlayerEntriesFromUnknownAddresses() throws Exception {
		start();
		run("join Steve 10.0.0.1");
		set("random-motd", true);
		set("random-motds", List.of("&bHi %player%", "&dPlain"));
		// All 20 pings from an unrecorded address give the entry without %player%, so entries that
		// need a name are never chosen for unknown addresses.
		for (int i = 0; i < 20; i++) {
			assertTrue(run("ping 10.0.0.2").contains("MOTD: §dPlain"));
		}
		set("random-motds", List.of("&bHi %player%"));
		// With only a %player% entry left, a known address gets its name filled in, while an
		// unknown one falls back to the new-player MOTD and logs a warning.
		assertTrue(run("ping 10.0.0.1").contains("MOTD: §bHi Steve"));
		String unknown = run("ping 10.0.0.2");
		assertTrue(unknown.contains("MOTD: §eWelcome, new player!"), unknown);
		assertTrue(unknown.contains("[WARNING] [DynamicMotd] Could not grab a random motd"), unknown);
	}

	@Test
	void maxPlayersReplacesTheServersNumberUnlessMinusOne() throws Exception {
		start();
		set("max-players", 50);
		// -1 keeps the server's own maximum, which is 20 here.
		assertTrue(run("ping 10.0.0.1").contains("Players: 0/50"));
		set("max-players", -1);
		assertTrue(run("ping 10.0.0.1").contains("Players: 0/20"));
	}

	@Test
	void pluginEnabledFalseTurnsTheJobsOff() throws Exception {
		start();
		set("plugin-enabled", false);
		set("max-players", 50);
		String log = run("join Steve 10.0.0.1", "ping 10.0.0.1");
		// With the plugin off, the ping shows the server's defaults: the plain MOTD, the real
		// player count and no icon. The join is not recorded, and 40 ticks produce no delayed
		// output.
		assertTrue(log.contains("MOTD: A Minecraft Server\nPlayers: 1/20\nIcon: none"), log);
		assertFalse(DynamicMotd.getPlayersConfig().contains(hash("10.0.0.1")));
		assertEquals("", ticks(40));
	}

	@Test
	void randomIconComesFromServerIconsAndMustBe64Pixels() throws Exception {
		start();
		set("random-icon", true);
		assertTrue(run("ping 10.0.0.1").contains("there are no images in the server-icons folder"));
		image(data("server-icons/a.png"), 64, 0x336699);
		assertTrue(run("ping 10.0.0.1").contains("Icon: a.png"));
		image(data("server-icons/b.png"), 64, 0x996633);
		Set<String> icons = new HashSet<>();
		// If each icon is equally likely, the chance that 30 pings show only one of the two icons
		// is 2 in 2^30.
		for (int i = 0; i < 30; i++) {
			icons.add(run("ping 10.0.0.1").lines().filter(line -> line.startsWith("Icon: ")).findFirst().get());
		}
		assertEquals(Set.of("Icon: a.png", "Icon: b.png"), icons);
		data("server-icons/b.png").delete();
		// A 32x32 file fails loadServerIcon's 64x64 check, so the ping gets a warning and no icon.
		image(data("server-icons/a.png"), 32, 0x336699);
		String log = run("ping 10.0.0.1");
		assertTrue(log.contains("Please make sure that a.png is a valid image and is 64x64 pixels!"), log);
		assertTrue(log.contains("Icon: none"), log);
		set("silent-mode", true);
		// silent-mode suppresses that same warning.
		assertFalse(run("ping 10.0.0.1").contains("WARNING"));
	}

	@Test
	void preLoginRecordsTheAddressAndANewName() throws Exception {
		start();
		// A second join from the same address under another name overwrites the stored name.
		run("join Steve 10.0.0.7", "join Alex 10.0.0.7");
		YamlConfiguration players = YamlConfiguration.loadConfiguration(data("players.yml"));
		assertEquals("Alex", players.getString(hash("10.0.0.7") + ".name"));
		assertEquals("5627dd98-e6be-3c21-b8a8-e92344183641", players.getString(hash("10.0.0.7") + ".uuid"));
	}

	@Test
	void joinDownloadsHeadsOnceAndDrawsThePlayerHead() throws Exception {
		start();
		skin("Steve", 0xFFAA0000);
		run("join Steve 10.0.0.3");
		BufferedImage head = read(data("player-heads/steve.png"));
		BufferedImage render = read(data("player-heads/steve_render.png"));
		assertEquals(64, head.getWidth());
		assertEquals(64, render.getWidth());
		// (10,10) lies inside the painted face square, so both the head and the render carry the
		// skin's colour.
		assertEquals(0xFFAA0000, head.getRGB(10, 10));
		assertEquals(0xFFAA0000, render.getRGB(10, 10));

		// The join image is scheduled 20 ticks after the join: nothing appears in the first 19
		// ticks and all of it on the twentieth.
		assertEquals("", ticks(19));
		String chat = ticks(1);
		// 0xAA0000 matches COLOURS[4] exactly (distance 0), and ChatColor.values()[4] is DARK_RED,
		// whose code is §4.
		assertEquals(8, chat.lines().filter(line -> line.startsWith("[to Steve] §4█§4█§4█§4█§4█§4█§4█§4█")).count(), chat);
		assertTrue(chat.contains("█ §eWelcome, §6Steve§e!\n"), chat);

		skin("Steve", 0xFF0000AA);
		run("join Steve 10.0.0.3");
		// The head file already exists, so the second join keeps the old red head instead of
		// downloading the new blue skin.
		assertEquals(0xFFAA0000, read(data("player-heads/steve.png")).getRGB(10, 10));
	}

	@Test
	void joinImageFromJoinImagesWithEveryMessageLine() throws Exception {
		start();
		set("join-image-type", "FIRST");
		set("join-image-delay", 0);
		set("join-image-height", 4);
		set("join-image-char", "light_shade");
		set("join-image-message", List.of("&aHi %player%", "%online-players% online"));
		image(data("join-images/a.png"), 8, 0x0000AA);
		run("join Steve 10.0.0.1");
		// An 8x8 image at height 4 scales to a width of round(8 * 4 / 8) = 4, so each row holds
		// four light-shade characters in §1 (0x0000AA is DARK_BLUE, index 1). The two message
		// lines sit beside the first two rows, and the last two rows get no text.
		List<String> chat = ticks(1).lines().toList();
		assertEquals(List.of("[to Steve] §1░§1░§1░§1░ §aHi Steve", "[to Steve] §1░§1░§1░§1░ 1 online",
				"[to Steve] §1░§1░§1░§1░", "[to Steve] §1░§1░§1░§1░"), chat);

		set("join-image-type", "RANDOM");
		image(data("join-images/b.png"), 8, 0x00AA00);
		Set<String> colours = new HashSet<>();
		for (int i = 0; i < 30; i++) {
			run("join Steve 10.0.0.1");
			// "[to Steve] " is 11 characters long, so characters 11 and 12 are the colour code of
			// the first pixel.
			colours.add(ticks(1).substring(11, 13));
		}
		// b.png's 0x00AA00 maps to DARK_GREEN, §2, so seeing both codes shows that RANDOM picks
		// from both files.
		assertEquals(Set.of("§1", "§2"), colours);
	}

	@Test
	void joinImageWarnings() throws Exception {
		start();
		set("join-image-type", "RANDOM");
		set("join-image-delay", 0);
		run("join Steve 10.0.0.1");
		assertTrue(ticks(1).contains("Join image message is enabled but there are no images in the folder!!"));
		image(data("join-images/a.png"), 8, 0x0000AA);
		set("join-image-height", 2);
		set("join-image-message", List.of("a", "b", "c"));
		run("join Steve 10.0.0.1");
		// Three message lines cannot fit beside two image rows, so the plugin warns instead.
		assertTrue(ticks(1).contains("The join message cannot have more than 2 lines!!"));
		set("join-image-type", "BOGUS");
		// An unknown type is reported at the join itself, before any tick.
		assertTrue(run("join Steve 10.0.0.1").contains("BOGUS is not a valid image type!"));
	}

	@Test
	void commandListsReloadsAndNeedsPermission() throws Exception {
		start();
		// The console gets the command list as plain text, while a player gets it with colour
		// codes, as the op check below shows.
		assertEquals("Available Commands\n/dynamicmotd reload\n", run("dynamicmotd"));
		assertTrue(run("dynamicmotd foo").contains("Unkown argument: foo"));
		Files.writeString(data("config.yml").toPath(), "plugin-enabled: true\nmax-players: 7\nno-permission-message: '&cNo, %player%'\n");
		assertTrue(run("dynamicmotd reload").contains("Reloaded the configuration file!"));
		assertTrue(run("ping 10.0.0.1").contains("Players: 0/7"));
		run("join Steve 10.0.0.1");
		// Steve is not op yet, so he lacks permission: %player% becomes his name and &c becomes
		// §c.
		assertEquals("[to Steve] §cNo, Steve\n", run("as Steve dynamicmotd reload"));
		run("op Steve");
		assertTrue(run("as Steve dynamicmotd").contains("[to Steve] §8Available Commands"));

		// A sender that is neither the console nor a player, such as a command block.
		StringBuilder told = new StringBuilder();
		// Calling execute directly reaches the executor with a sender that is neither the console
		// nor a player; its name "@" fills in %player%.
		server.getPluginCommand("dynamicmotd").execute(new CommandSender() {
			@Override
			public void sendMessage(String message) {
				told.append(message);
			}

			@Override
			public String getName() {
				return "@";
			}

			@Override
			public boolean hasPermission(String name) {
				return false;
			}
		}, "dynamicmotd", new String[] { "reload" });
		assertEquals("§cNo, @", told.toString());
	}

	@Test
	void headIconsForKnownAndUnknownAddresses() throws Exception {
		start();
		skin("Steve", 0xFF00AA00);
		run("join Steve 10.0.0.4");
		// A known address shows the head stored under the player's lowercased name, and an unknown
		// one shows the default head downloaded at start.
		assertTrue(run("ping 10.0.0.4").contains("Icon: steve.png"));
		assertTrue(run("ping 10.0.0.5").contains("Icon: default.png"));
		set("head-icon-type", "RENDER");
		assertTrue(run("ping 10.0.0.4").contains("Icon: steve_render.png"));
		assertTrue(run("ping 10.0.0.5").contains("Icon: default_render.png"));
		set("head-icon-type", "SIDE");
		assertTrue(run("ping 10.0.0.4").contains("'SIDE' is not a valid icon type!"));
	}

	@Test
	void skinUpdatesReplaceOnlyChangedHeads() throws Exception {
		start();
		skin("Steve", 0xFFAA0000);
		run("join Steve 10.0.0.6");
		set("check-for-skin-updates", true);
		byte[] head = Files.readAllBytes(data("player-heads/steve.png").toPath());
		// With the skin unchanged, the check reports nothing new and leaves the file's bytes as
		// they were.
		assertTrue(run("ping 10.0.0.6").contains("Found no new skins from user Steve"));
		assertArrayEquals(head, Files.readAllBytes(data("player-heads/steve.png").toPath()));

		skin("Steve", 0xFF0000AA);
		assertTrue(run("ping 10.0.0.6").contains("Icon: steve.png"));
		assertEquals(0xFF0000AA, read(data("player-heads/steve.png")).getRGB(10, 10));
		set("head-icon-type", "RENDER");
		// With RENDER, the ping replaces the render as well, and the temporary
		// steve_skinupdatecheck.png is gone afterwards.
		assertTrue(run("ping 10.0.0.6").contains("Found a new head render for user Steve"));
		assertEquals(0xFF0000AA, read(data("player-heads/steve_render.png")).getRGB(10, 10));
		assertFalse(data("player-heads/steve_skinupdatecheck.png").exists());

		// The avatar service has no skin for Steve any more: the stored render and head stay.
		new File(web, "skins/Steve.png").delete();
		// With no skin left to fetch, both stored files are kept and still served.
		assertTrue(run("ping 10.0.0.6").contains("Icon: steve_render.png"));
		set("head-icon-type", "NORMAL");
		assertTrue(run("ping 10.0.0.6").contains("Icon: steve.png"));
	}

	@Test
	void updateNoticeToPlayersWithPermission() throws Exception {
		versions("9.9");
		start();
		run("op Steve", "join Steve 10.0.0.1", "join Alex 10.0.0.2");
		// The notice arrives 100 ticks after the joins: none in the first 99 ticks, and then only
		// to the op.
		assertFalse(ticks(99).contains("newer version"));
		String chat = ticks(1);
		assertTrue(chat.contains("[to Steve] §3A newer version(9.9) of DynamicMotd has been found!"), chat);
		assertFalse(chat.contains("[to Alex]"), chat);
	}
}
