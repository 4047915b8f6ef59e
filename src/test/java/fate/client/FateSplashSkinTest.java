package fate.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class FateSplashSkinTest {
    private static JLabel percent(JFrame frame) {
        for (Component child : frame.getContentPane().getComponents()) {
            if ("fate-splash-percent".equals(child.getName())) {
                return (JLabel) child;
            }
        }
        throw new AssertionError("No percent label");
    }

    @Test
    void splashShowsTheClientsOwnStatusAndProgress() throws Exception {
        AtomicReference<String> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            JLabel status = new JLabel("Loading FATE");
            JLabel detail = new JLabel("Unpacking the world");
            JProgressBar progress = new JProgressBar(0, 100);
            try {
                FateSplashSkin.apply(frame, status, progress, detail);
                frame.setVisible(true);
                assertEquals("FATE - Preparing your world", frame.getTitle());
                assertEquals(new Dimension(680, 420), frame.getContentPane().getSize());
                assertSame(frame.getContentPane(), status.getParent());
                assertSame(frame.getContentPane(), progress.getParent());
                assertEquals("0%", percent(frame).getText());
                progress.setValue(46);
                assertEquals("46%", percent(frame).getText());
                progress.setIndeterminate(true);
                assertEquals("PREPARING FATE", percent(frame).getText());
                Timer first = (Timer) frame.getRootPane().getClientProperty("fate.splash.timer");
                assertTrue(first.isRunning());
                // Applying again replaces the animation timer instead of running two.
                FateSplashSkin.apply(frame, status, progress, detail);
                Timer second = (Timer) frame.getRootPane().getClientProperty("fate.splash.timer");
                assertNotSame(first, second);
                assertTrue(!first.isRunning() && second.isRunning());
            } catch (Throwable error) {
                failure.set(String.valueOf(error));
            } finally {
                frame.dispose();
            }
        });
        assertEquals(null, failure.get());
    }
}
