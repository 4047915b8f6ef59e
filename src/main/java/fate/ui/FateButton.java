package fate.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * A button painted by OldSchoolSkin. Client properties: "active" marks the current choice,
 * "accent" (a Color) overrides the scene accent and "glyph" names a skin icon for the text.
 */
public class FateButton extends JButton {
    private final boolean primary;

    public FateButton(String text, boolean primary) {
        super(text);
        this.primary = primary;
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setFont(OldSchoolSkin.font(14, true));
        setForeground(OldSchoolSkin.TEXT);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Object tint = getClientProperty("accent");
        Color accent = tint instanceof Color ? (Color) tint : SeasonTheme.accent();
        ButtonModel model = getModel();
        boolean active = Boolean.TRUE.equals(getClientProperty("active")) || hasFocus();
        int w = getWidth(), h = getHeight();
        OldSchoolSkin.frame(g, 0, 0, w, h, model.isRollover(), model.isPressed(), active, isEnabled(), accent);
        if (primary) {
            g.setColor(isEnabled() ? accent : accent.darker().darker());
            g.fillRoundRect(2, 2, w - 5, h - 5, 8, 8);
        }
        g.setFont(getFont());
        FontMetrics metrics = g.getFontMetrics();
        String text = getText();
        int textWidth = metrics.stringWidth(text), size = Math.max(0, Math.min(18, h - 10)), gap = 6;
        int left = (w - textWidth - size - gap) / 2, down = model.isPressed() ? 1 : 0;
        Object glyph = getClientProperty("glyph");
        // The text moves aside only when the skin really drew an icon.
        boolean drawn = glyph != null && OldSchoolSkin.icon(g, glyph.toString(), left, (h - size) / 2 + down, size);
        int x = drawn ? left + size + gap : (w - textWidth) / 2;
        g.setColor(primary ? new Color(0x15140f) : isEnabled() ? getForeground() : OldSchoolSkin.MUTED);
        g.drawString(text, x, (h - metrics.getHeight()) / 2 + metrics.getAscent() + down);
        g.dispose();
    }
}
