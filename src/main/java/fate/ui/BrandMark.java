package fate.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

/** The FATE mark: a purple shield carrying an F, drawn in vector so it scales to any box. */
public final class BrandMark {
    private BrandMark() {
    }

    public static void paint(Graphics2D g, int x, int y, int w, int h) {
        // The mark is designed on a 100 by 110 grid and scaled to fit the box, centred.
        double scale = Math.min(w / 100d, h / 110d);
        if (scale <= 0) {
            return;
        }
        Graphics2D q = (Graphics2D) g.create();
        q.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        q.translate(x + (w - 100 * scale) / 2, y + (h - 110 * scale) / 2);
        q.scale(scale, scale);
        Path2D shield = new Path2D.Double();
        shield.moveTo(50, 2);
        shield.lineTo(94, 16);
        shield.curveTo(94, 60, 80, 88, 50, 108);
        shield.curveTo(20, 88, 6, 60, 6, 16);
        shield.closePath();
        q.setPaint(new GradientPaint(0, 0, new Color(0x8a5cd6), 0, 110, new Color(0x3c1f6e)));
        q.fill(shield);
        q.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        q.setColor(new Color(0xd9c6ff));
        q.draw(shield);
        Path2D letter = new Path2D.Double();
        letter.moveTo(36, 28);
        letter.lineTo(68, 28);
        letter.lineTo(68, 39);
        letter.lineTo(48, 39);
        letter.lineTo(48, 50);
        letter.lineTo(63, 50);
        letter.lineTo(63, 61);
        letter.lineTo(48, 61);
        letter.lineTo(48, 82);
        letter.lineTo(36, 82);
        letter.closePath();
        q.setColor(new Color(0xf4efff));
        q.fill(letter);
        q.dispose();
    }
}
