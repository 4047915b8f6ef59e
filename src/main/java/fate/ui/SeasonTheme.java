package fate.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The scene shared by the launcher and the game client. The launcher hands its choices to the
 * client as fate.* system properties, so the initial state is read from them.
 */
public final class SeasonTheme {
    public static final String[] CHOICES = { "auto", "classic", "halloween", "thanksgiving", "christmas", "winter",
        "easter", "summer", "amethyst", "crimson", "emerald", "sapphire", "gold", "aurora", "moonharbor",
        "runesanctum", "emberkeep", "dwarvenforge" };
    public static final String[] CHOICE_LABELS = { "Automatic season", "Classic FATE", "Halloween", "Thanksgiving",
        "Christmas", "Winter", "Easter", "Summer", "Amethyst Expanse", "Crimson Wyrm", "Emerald Heart",
        "Sapphire Depths", "Sunfire Dunes", "Aurora Reach", "Moonlit Harbour", "Rune Sanctum", "Emberkeep",
        "Dwarven Forge" };
    /** Violet, Ruby, Jade, Azure, Gold and Frost, the launcher's six accents. */
    private static final Color[] COLORS = { new Color(0xc2a0ff), new Color(0xf18c84), new Color(0x8ecfa0),
        new Color(0x8dbcf3), new Color(0xe5b568), new Color(0x91d7d4) };
    /** The accent each entry of CHOICES matches; "auto" has none of its own. */
    private static final int[] MATCHING = { -1, 0, 4, 4, 1, 5, 2, 4, 0, 1, 2, 3, 4, 5, 3, 0, 1, 4 };
    private static final String SEASON = "https://game-home.example/launcher/season.txt";
    private static final List<String> KEYS = Arrays.asList(CHOICES);
    private static final AtomicBoolean fetched = new AtomicBoolean();
    private static final Map<String, BufferedImage> art = new ConcurrentHashMap<>();
    private static volatile String preference = System.getProperty("fate.theme", "auto");
    private static volatile String published = "classic";
    private static volatile boolean effects = Boolean.parseBoolean(System.getProperty("fate.effects", "true"));
    private static volatile boolean matching = System.getProperty("fate.accent") == null;
    private static volatile int accent = Integer.getInteger("fate.accent", 0);
    private static volatile int density = Integer.getInteger("fate.density", 1);
    private static volatile int shade = Integer.getInteger("fate.shade", 25);

    private SeasonTheme() {
    }

    public static String preference() {
        return preference;
    }

    public static void setPreference(String value) {
        preference = value;
    }

    /** An explicit scene wins; "auto" or an unknown preference follows the published season. */
    public static String current() {
        String chosen = preference;
        return KEYS.indexOf(chosen) > 0 ? chosen : published;
    }

    /**
     * Asks the game's home site once for its season. Only a known scene key is taken, and any
     * failure leaves the current season in place.
     */
    public static void fetchOnce(Runnable done) {
        if (!fetched.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(SEASON).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                String key;
                try (InputStream input = connection.getInputStream()) {
                    key = new String(input.readNBytes(32), StandardCharsets.UTF_8).trim();
                }
                if (KEYS.indexOf(key) > 0) {
                    published = key;
                    if (done != null) {
                        done.run();
                    }
                }
            } catch (Exception ignored) {
            }
        }, "FATE season");
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean effects() {
        return effects;
    }

    public static void setEffects(boolean value) {
        effects = value;
    }

    public static void setFinish(int accentIndex, int intensity, int shadePercent) {
        accent = accentIndex;
        density = intensity;
        shade = shadePercent;
    }

    public static void matchTheme(boolean value) {
        matching = value;
    }

    /** "auto", "season" and unknown keys take the accent of the scene that automatic shows. */
    public static int matchingAccent(String key) {
        int index = KEYS.indexOf(key);
        return MATCHING[index > 0 ? index : KEYS.indexOf(published)];
    }

    public static int accentIndex() {
        return matching ? matchingAccent(current()) : accent;
    }

    public static Color accent() {
        return COLORS[accentIndex()];
    }

    public static int density() {
        return density;
    }

    public static int shade() {
        return shade;
    }

    public static int shadeAlpha() {
        return shade * 255 / 100;
    }

    /** The colour a scene key matches, for the placeholder art. */
    static Color color(String key) {
        return COLORS[matchingAccent(key)];
    }

    public static BufferedImage artwork() {
        return artwork(current());
    }

    /**
     * No art files ship, so each scene is a blank placeholder in its darkened accent: Muted
     * takes most of the colour out, Vivid adds to it.
     */
    public static BufferedImage artwork(String key) {
        int level = density;
        return art.computeIfAbsent(key + ":" + level, cacheKey -> {
            Color base = color(key);
            float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
            float saturation = Math.min(1f, hsb[1] * (level <= 0 ? 0.3f : level >= 2 ? 1.8f : 1f));
            BufferedImage image = new BufferedImage(1360, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(hsb[0], saturation, hsb[2] * 0.4f));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            return image;
        });
    }
}
