/*
 * Holds the launcher's appearance settings (accent index, intensity, shade, depth flag,
 * theme-matching flag), reads them from a properties file under the directory named by the
 * fate.launcher.storage system property, and pushes them into SeasonTheme through sync. The static
 * helpers answer questions about theme choice strings by delegating to SeasonTheme. save calls
 * sync, writes a temporary file and moves it over the stored file with Release.move.
 */
package fate.launcher;

import fate.ui.SeasonTheme;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class LauncherStyle {
	/**
	 * REALMS, NAMES, ACCENTS and COLORS have six entries each, the same count as the 0 to 5 range
	 * accepted for a stored accent.
	 */
	public static final String[] REALMS = { "amethyst", "crimson", "emerald", "sapphire", "gold", "aurora"};
	public static final String[] HOLIDAYS = { "halloween", "thanksgiving", "christmas", "winter", "easter", "summer" };
	public static final String[] ADVENTURES = { "moonharbor", "runesanctum", "emberkeep", "dwarvenforge" };
	public static final String[] NAMES = { "Amethyst Expanse", "Crimson Wyrm", "Emerald Heart", "Sapphire Depths", "Sunfire Dunes", "Aurora Reach" };
	public static final String[] ACCENTS = { "Violet", "Ruby", "Jade", "Azure", "Gold", "Frost" };
	public static final Color[] COLORS = { new Color(0xc2a0ff), new Color(0xf18c84), new Color(0x8ecfa0), new Color(0x8dbcf3), new Color(0xe5b568), new Color(0x91d7d4) };
	private static final Map<String, BufferedImage> IMAGES = new HashMap<>();
	/**
	 * These defaults equal the fallbacks the constructor passes to number, so a missing or
	 * rejected value leaves the field unchanged.
	 */
	public int accent = 0, intensity = 1, shade = 25;
	public boolean depth = false, matchTheme = true;
	private final Path file;
	public LauncherStyle() {
		String root = System.getProperty("fate.launcher.storage");
		// Without the storage property, file stays null: settings keep their defaults and save
		// only syncs.
		file = root == null ? null : Path.of(root).resolve("launcher-style-r10.properties");
		if (file != null) try {
			// A missing file, a non-regular file or one over 2048 bytes is skipped, and every
			// field keeps its default.
			if (Files.isRegularFile(file) && Files.size(file) <= 2048) {
				var properties = new Properties();
				try (var input = Files.newInputStream(file)) {
					properties.load(input);
				}
				accent = number(properties, "accent", 0, 5, 0);
				intensity = number(properties, "intensity", 0, 2, 1);
				shade = number(properties, "shade", 0, 70, 25);
				// parseBoolean yields true only for "true" in any letter case, so a value such as
				// "yes" becomes false.
				depth = Boolean.parseBoolean(properties.getProperty("depth", "false"));
				matchTheme = Boolean.parseBoolean(properties.getProperty("matchTheme", "true"));
			}
		} catch (IOException | IllegalArgumentException ignored) {}
		// Runs whether or not a file was read, so SeasonTheme always receives the current values.
		sync();
	}
	/**
	 * A missing key makes parseInt see null and throw, giving the fallback; an out-of-range value
	 * does too, e.g. shade=90 exceeds 70 and yields 25.
	 */
	private static int number(Properties properties, String key, int low, int high, int fallback) { try { int value = Integer.parseInt(properties.getProperty(key)); return value < low || value > high ? fallback : value; } catch (RuntimeException e) { return fallback; } }
	/**
	 * Accepts the literal "season" in addition to every entry of SeasonTheme.CHOICES.
	 */
	public static boolean valid(String choice) { return "season".equals(choice) || Arrays.asList(SeasonTheme.CHOICES).contains(choice); }
	public static boolean holiday(String choice) { return Arrays.asList(HOLIDAYS).contains(choice); }
	public static int matchingAccent(String choice) { return SeasonTheme.matchingAccent(choice); }
	public String resolved() { return SeasonTheme.current(); }
	public void sync() { SeasonTheme.setFinish(accent, intensity, shade); SeasonTheme.matchTheme(matchTheme); }
	public Color accent() { return SeasonTheme.accent(); }
	public String title() { return title(resolved()); }
	/**
	 * Uses the position in CHOICES to pick from CHOICE_LABELS; an unknown choice gives indexOf -1
	 * and the fixed default title.
	 */
	public static String title(String choice) { int index = Arrays.asList(SeasonTheme.CHOICES).indexOf(choice); return index < 0 ? "FATE" : SeasonTheme.CHOICE_LABELS[index]; }
	public void save() throws IOException {
		sync();
		if (file == null) return;
		Files.createDirectories(file.getParent());
		// The temporary file sits in the target's own directory, so the move stays on one file
		// system and can be atomic.
		Path temporary = Files.createTempFile(file.getParent(), "style-", ".partial");
		try {
			Files.writeString(temporary, "accent=" + accent + "\nintensity=" + intensity + "\nshade=" + shade + "\ndepth=" + depth + "\nmatchTheme=" + matchTheme + "\n");
			Release.move(temporary, file);
		} finally { Files.deleteIfExists(temporary); }
	}
	public static BufferedImage art(String choice) { return SeasonTheme.artwork(choice); }
}
