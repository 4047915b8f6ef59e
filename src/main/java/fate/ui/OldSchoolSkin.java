package fate.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** The launcher's stone-and-parchment skin: colours, display font and bevelled button faces. */
public final class OldSchoolSkin {
    public static final Color TEXT = new Color(0xf2e8d2);
    public static final Color MUTED = new Color(0xb4a88e);
    public static final Color EDGE = new Color(0x4c4536);

    private OldSchoolSkin() {
    }

    public static Font font(int size, boolean bold) {
        return new Font(Font.SERIF, bold ? Font.BOLD : Font.PLAIN, size);
    }

    public static void frame(Graphics2D g, int x, int y, int w, int h, boolean hover, boolean pressed,
            boolean selected, boolean enabled, Color accent) {
        Graphics2D q = (Graphics2D) g.create();
        q.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color top = pressed ? new Color(0x1f1c16) : hover ? new Color(0x474032) : new Color(0x3a3429);
        Color bottom = pressed ? new Color(0x2c281f) : new Color(0x221f19);
        q.setPaint(new GradientPaint(x, y, top, x, y + h, bottom));
        q.fillRoundRect(x, y, w - 1, h - 1, 10, 10);
        // The bevel: a light upper edge and a dark lower one, swapped while pressed.
        q.setColor(new Color(255, 240, 210, pressed ? 18 : 45));
        q.drawLine(x + 5, y + (pressed ? h - 2 : 1), x + w - 6, y + (pressed ? h - 2 : 1));
        q.setColor(new Color(0, 0, 0, 90));
        q.drawLine(x + 5, y + (pressed ? 1 : h - 2), x + w - 6, y + (pressed ? 1 : h - 2));
        q.setColor(selected ? accent : hover ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 150) : EDGE);
        q.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
        if (!enabled) {
            q.setColor(new Color(21, 20, 15, 120));
            q.fillRoundRect(x, y, w - 1, h - 1, 10, 10);
        }
        q.dispose();
    }

    /** No icon files ship with the skin, so callers always draw their own fallback. */
    public static boolean icon(Graphics2D g, String name, int x, int y, int size) {
        return false;
    }
}
