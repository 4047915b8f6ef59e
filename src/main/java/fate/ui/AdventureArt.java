package fate.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Rune progress bars and scene sprites shared by the launcher and the loading splash. */
public final class AdventureArt {
    private static final int RUNES = 7;
    private static final Map<String, BufferedImage> sprites = new ConcurrentHashMap<>();

    private AdventureArt() {
    }

    /**
     * A track with a fill of the given fraction. Rune marks sit along the track and light up once
     * the fill has passed them. Indeterminate progress sweeps a quarter-width block every 1.8 s.
     */
    public static void progress(Graphics2D g, int x, int y, int w, int h, double fraction, boolean indeterminate,
            long millis) {
        if (w < 1 || h < 1) {
            return;
        }
        Graphics2D q = (Graphics2D) g.create();
        q.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color accent = SeasonTheme.accent();
        int track = Math.max(4, h / 3), top = y + (h - track) / 2;
        q.setColor(new Color(0x2b2720));
        q.fillRoundRect(x, top, w, track, track, track);
        q.setColor(OldSchoolSkin.EDGE);
        q.drawRoundRect(x, top, w - 1, track - 1, track, track);
        q.setColor(accent);
        double done = Double.isFinite(fraction) ? Math.max(0, Math.min(1, fraction)) : 0;
        if (indeterminate) {
            int block = w / 4;
            int offset = (int) (Math.floorMod(millis, 1800L) * (w + block) / 1800L) - block;
            q.clipRect(x, y, w, h);
            q.fillRoundRect(x + offset, top, block, track, track, track);
            done = 0;
        } else {
            q.fillRoundRect(x, top, (int) Math.round(w * done), track, track, track);
        }
        int mark = Math.max(3, h / 2);
        for (int i = 1; i <= RUNES; i++) {
            double at = i / (RUNES + 1d);
            int cx = x + (int) Math.round(w * at), cy = y + h / 2;
            Path2D rune = new Path2D.Double();
            rune.moveTo(cx, cy - mark / 2d);
            rune.lineTo(cx + mark / 2d, cy);
            rune.lineTo(cx, cy + mark / 2d);
            rune.lineTo(cx - mark / 2d, cy);
            rune.closePath();
            q.setColor(done >= at ? accent.brighter() : new Color(0x3d372c));
            q.fill(rune);
            q.setColor(done >= at ? new Color(0xfff6dc) : OldSchoolSkin.EDGE);
            q.draw(rune);
        }
        q.dispose();
    }

    /** No sprite files ship, so each scene's sprite is a small gem in its accent colour. */
    public static BufferedImage sceneSprite(String key) {
        return sprites.computeIfAbsent(key, name -> {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(SeasonTheme.color(name));
            g.fillOval(2, 2, 12, 12);
            g.setColor(new Color(255, 255, 255, 120));
            g.fillOval(5, 4, 4, 4);
            g.dispose();
            return image;
        });
    }

    public static void sprite(Graphics2D g, BufferedImage sprite, int x, int y, int size) {
        g.drawImage(sprite, x, y, size, size, null);
    }

    /** A framed slot holding the scene's sprite; the chosen scene shows as selected. */
    public static void slot(Graphics2D g, String key, int x, int y, int size, boolean chosen) {
        OldSchoolSkin.frame(g, x, y, size, size, false, false, chosen, true, SeasonTheme.color(key));
        int inset = Math.max(2, size / 6);
        sprite(g, sceneSprite(key), x + inset, y + inset, size - 2 * inset);
    }
}
