package fate.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

/** Drifting particles over the scene art. Callers decide when to repaint. */
public final class SeasonMotion {
    private static final long START = System.nanoTime();
    /** Snow, leaves and petals fall; embers, sparks and motes rise. */
    private static final List<String> FALLING = Arrays.asList("winter", "christmas", "thanksgiving", "easter");

    private SeasonMotion() {
    }

    public static double time() {
        return (System.nanoTime() - START) / 1e9;
    }

    /** Positions are a function of index and time alone, so any frame can be painted directly. */
    public static void paint(Graphics2D g, String theme, int w, int h, double seconds) {
        if (w < 1 || h < 1) {
            return;
        }
        boolean falling = FALLING.contains(theme);
        Color accent = SeasonTheme.accent();
        Graphics2D q = (Graphics2D) g.create();
        q.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 150));
        int count = 14 + 14 * Math.max(0, Math.min(2, SeasonTheme.density()));
        for (int i = 0; i < count; i++) {
            double speed = 10 + i * 7 % 23;
            double x = wrap(i * 97.3 + Math.sin(seconds * 0.7 + i) * 9, w);
            double travel = wrap(i * 53.9 + seconds * speed, h + 10);
            double y = falling ? travel - 5 : h + 5 - travel;
            int size = 2 + i % 3;
            q.fillOval((int) x, (int) y, size, size);
        }
        q.dispose();
    }

    private static double wrap(double value, double range) {
        return (value % range + range) % range;
    }
}
