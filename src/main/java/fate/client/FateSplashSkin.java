/*
 * Turns an existing frame into a fixed 680x420 splash screen. A custom panel paints seasonal
 * artwork, motion, a brand mark and a text card, and the caller's status, detail and progress
 * components sit on it at absolute bounds. A custom progress bar UI and a derived percent label
 * follow the progress bar through listeners. A coalescing 33 ms Swing timer drives repaints. The
 * timer and a cleanup runnable are stored as root pane client properties, so a later apply on the
 * same frame can stop and detach the earlier ones first.
 */
package fate.client;

import fate.ui.AdventureArt;
import fate.ui.BrandMark;
import fate.ui.SeasonMotion;
import fate.ui.SeasonTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

public final class FateSplashSkin {
    /**
     * Any failure, including a missing resource, yields a 1x1 transparent image instead of an
     * exception.
     */
    private static BufferedImage image(String path) {
        try (InputStream input = FateSplashSkin.class.getResourceAsStream(path)) {
            return ImageIO.read(input);
        } catch (Exception e) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }

    public static void apply(JFrame frame, JLabel status, JProgressBar progress, JLabel detail) {
        SeasonTheme.fetchOnce(null);
        image("/fate/login/logo.png");
        JPanel panel = new JPanel(null) {
            // backdrop caches the scaled artwork with its gradient, and backdropKey records the
            // season:density pair it was built for.
            BufferedImage backdrop;
            String backdropKey;

            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g = (Graphics2D)graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // The backdrop is rebuilt only when nothing is cached or the season or density
                // changed, so most paints just copy the cached image and draw overlays.
                if (this.backdrop == null ||
                        !(SeasonTheme.current() + ":" + SeasonTheme.density()).equals(this.backdropKey)) {
                    this.backdropKey = SeasonTheme.current() + ":" + SeasonTheme.density();
                    this.backdrop = new BufferedImage(680, 420, BufferedImage.TYPE_INT_RGB);
                    Graphics2D layer = this.backdrop.createGraphics();
                    BufferedImage seasonArtwork = SeasonTheme.artwork();
                    // Cover scaling fills both dimensions and crops the overflow: artwork of
                    // 1360x420 gives scale max(0.5, 1.0) = 1.0 and is drawn at x = (680 - 1360) /
                    // 2 = -340, cutting 340 pixels from each side.
                    double scale = Math.max(680d / seasonArtwork.getWidth(), 420d / seasonArtwork.getHeight());
                    int width = (int)Math.ceil(seasonArtwork.getWidth() * scale);
                    int height = (int)Math.ceil(seasonArtwork.getHeight() * scale);
                    layer.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    layer.drawImage(seasonArtwork, (680 - width) / 2, (420 - height) / 2, width, height, null);
                    // Fades from almost transparent at y=40 to almost opaque at y=300, darkening
                    // the lower area where the card and text sit.
                    layer.setPaint(new GradientPaint(0, 40, new Color(12, 8, 20, 20),
                            0, 300, new Color(12, 8, 20, 245)));
                    layer.fillRect(0, 0, 680, 420);
                    layer.dispose();
                }
                g.drawImage(this.backdrop, 0, 0, null);
                // The shade is drawn on every paint rather than baked into the cache, so a changed
                // alpha shows without a rebuild.
                g.setColor(new Color(7, 5, 13, SeasonTheme.shadeAlpha()));
                g.fillRect(0, 0, 680, 420);
                SeasonMotion.paint(g, SeasonTheme.current(), 680, 420, SeasonMotion.time());
                BrandMark.paint(g, 180, 2, 320, 192);

                g.setColor(new Color(16, 12, 23, 242));
                g.fillRoundRect(28, 225, 624, 165, 18, 18);
                g.setColor(new Color(0x493353));
                // The outline is one pixel smaller than the fill because drawRoundRect covers
                // width+1 by height+1 pixels; the frame outline below uses 679x419 for the same
                // reason.
                g.drawRoundRect(28, 225, 623, 164, 18, 18);
                g.setFont(new Font("Segoe UI", Font.BOLD, 10));
                g.setColor(SeasonTheme.accent());
                String seal = "YOUR NEXT CHAPTER IS LOADING";
                // Centers the line horizontally by subtracting its measured width from the panel
                // width.
                g.drawString(seal, (680 - g.getFontMetrics().stringWidth(seal)) / 2, 208);
                g.drawRect(0, 0, 679, 419); 
                g.dispose();
            }
        };
        panel.setPreferredSize(new Dimension(680, 420));
        panel.setBackground(new Color(0x100c17));
        // When apply runs again on the same frame, the previous timer is stopped so two timers do
        // not repaint together, and the previous listeners are removed so they do not keep the
        // old panel and labels alive.
        Object oldTimerObject = frame.getRootPane().getClientProperty("fate.splash.timer");
        if (oldTimerObject instanceof Timer) {
            ((Timer)oldTimerObject).stop();
        }
        Object oldListeners = frame.getRootPane().getClientProperty("fate.splash.listeners");
        if (oldListeners instanceof Runnable) {
            ((Runnable)oldListeners).run();
        }
        // The panel has a null layout, so pack sizes the frame from its 680x420 preferred size and
        // every child needs explicit bounds.
        frame.setContentPane(panel);
        frame.setTitle("FATE - Preparing your world");
        frame.pack();
        frame.setLocationRelativeTo(null);
        status.setFont(new Font("Segoe UI", Font.BOLD, 21));
        status.setForeground(new Color(0xf3ebff));
        status.setHorizontalAlignment(SwingConstants.CENTER);
        status.setBounds(48, 242, 584, 34);
        panel.add(status);
        detail.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        detail.setForeground(new Color(0xc6b4dc));
        detail.setHorizontalAlignment(SwingConstants.CENTER);
        detail.setBounds(48, 285, 584, 25);
        panel.add(detail);
        progress.setBounds(54, 321, 572, 26);
        progress.setBorder(null);
        progress.setOpaque(false);
        progress.setBorderPainted(false);
        // Painting is delegated to AdventureArt with the current time, so an indeterminate bar
        // only animates when something repaints it, which the timer provides.
        progress.setUI(new BasicProgressBarUI() {
            @Override public void paint(Graphics graphics, JComponent component) {
                Graphics2D g = (Graphics2D)graphics.create();
                AdventureArt.progress(g, 0, 0, component.getWidth(), component.getHeight(),
                    progress.getPercentComplete(), progress.isIndeterminate(), System.currentTimeMillis());
                g.dispose();
            }
        });
        panel.add(progress);
        JLabel percent = new JLabel("", SwingConstants.CENTER);
        percent.setName("fate-splash-percent");
        percent.setFont(new Font("Segoe UI", Font.BOLD, 11));
        percent.setForeground(SeasonTheme.accent());
        percent.setBounds(48, 350, 584, 24);
        panel.add(percent);
        Runnable reportProgress = () -> {
            double fraction = progress.getPercentComplete();
            // NaN, infinite or indeterminate values show text; otherwise the fraction is clamped
            // to 0..1 and rounded, so 0.456 shows 46%.
            percent.setText(progress.isIndeterminate() || !Double.isFinite(fraction) ? "PREPARING FATE"
                : Math.round(Math.max(0, Math.min(1, fraction)) * 100) + "%");
        };
        ChangeListener progressListener = change -> reportProgress.run();
        progress.addChangeListener(progressListener);
        PropertyChangeListener indeterminateListener = change -> reportProgress.run();
        // Toggling indeterminate fires a property change rather than a ChangeEvent, so a second
        // listener is needed to refresh the label.
        progress.addPropertyChangeListener("indeterminate", indeterminateListener);
        // Sets the label once immediately so it is correct before any event arrives.
        reportProgress.run();
        Timer timer = new Timer(33, event -> {
            // Hidden or minimized frames skip repainting entirely.
            if (!frame.isShowing() || frame.getState() == Frame.ICONIFIED) return;
            // With effects on, the whole panel, progress bar included, is repainted; otherwise
            // only an indeterminate bar needs animating.
            if (SeasonTheme.effects()) panel.repaint();
            else if (progress.isIndeterminate()) progress.repaint();
        });
        timer.setCoalesce(true);
        // Stored so the next apply on this frame can find and stop this timer.
        frame.getRootPane().putClientProperty("fate.splash.timer", timer);
        timer.start();
        WindowAdapter closeListener = new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) { timer.stop(); }
        };
        frame.addWindowListener(closeListener);
        // The runnable closes over this call's own listener instances, so the next apply removes
        // exactly these.
        frame.getRootPane().putClientProperty("fate.splash.listeners", (Runnable)() -> {
            progress.removeChangeListener(progressListener);
            progress.removePropertyChangeListener("indeterminate", indeterminateListener);
            frame.removeWindowListener(closeListener);
        });
    }
}
