package fate.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the launcher as main() does and drives its window by component name. */
final class Harness {
    /** Child processes write here, not into the test JVM's own output channel. */
    static final ProcessBuilder.Redirect LOG = ProcessBuilder.Redirect.appendTo(new java.io.File("target/child-processes.log"));
    final JFrame frame;
    final PremiumView view;

    private Harness(JFrame frame) {
        this.frame = frame;
        this.view = (PremiumView) ((JComponent) frame.getContentPane()).getClientProperty("premium-view");
    }

    /** Runs main() on the given storage folder and waits for its window to be built. */
    static Harness start(Path storage, String... arguments) throws Exception {
        System.setProperty("fate.launcher.storage", storage.toString());
        Launcher.main(arguments);
        return window();
    }

    /** Waits for the launcher window that main() builds. */
    static Harness window() throws Exception {
        AtomicReference<JFrame> built = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JFrame && window.isDisplayable() && ((JFrame) window).getContentPane() instanceof JComponent
                        && ((JComponent) ((JFrame) window).getContentPane()).getClientProperty("premium-view") != null) {
                    built.set((JFrame) window);
                }
            }
            return built.get() != null;
        });
        return new Harness(built.get());
    }

    @SuppressWarnings("unchecked")
    <T extends Component> T find(String name) throws Exception {
        return (T) edt(() -> find(frame.getContentPane(), child -> name.equals(child.getName())));
    }

    /** The first component below parent that passes the test, depth first. */
    static Component find(Container parent, Predicate<Component> test) {
        for (Component child : parent.getComponents()) {
            Component found = test.test(child) ? child : child instanceof Container ? find((Container) child, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** True when a label in the window shows exactly this text. */
    boolean shows(String text) throws Exception {
        return edt(() -> find(frame.getContentPane(), child -> child instanceof JLabel && text.equals(((JLabel) child).getText())) != null);
    }

    /** Clicks a named button on the event thread and waits until its listeners have run. */
    void click(String name) throws Exception {
        javax.swing.AbstractButton button = find(name);
        if (button == null) {
            throw new AssertionError("No component named " + name);
        }
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Clicks a button whose listener opens a modal dialog; returns the dialog's message. */
    String clickForDialog(String name) throws Exception {
        javax.swing.AbstractButton button = find(name);
        SwingUtilities.invokeLater(button::doClick);
        return dialog();
    }

    /** Waits for a showing dialog, closes it and returns its message. */
    static String dialog() throws Exception {
        AtomicReference<JDialog> open = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    open.set((JDialog) window);
                }
            }
            return open.get() != null;
        });
        return edt(() -> {
            JOptionPane pane = (JOptionPane) find(open.get().getContentPane(), JOptionPane.class::isInstance);
            open.get().dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /** True when no dialog shows within the given time. */
    static boolean noDialog(long millis) throws Exception {
        Thread.sleep(millis);
        return edt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Lets a running check or launch finish first, so it writes nothing after the test. */
    void close() throws Exception {
        if (!Boolean.getBoolean("fate.preview.offline")) {
            awaitCheck();
        }
        SwingUtilities.invokeAndWait(view::close);
    }

    static <T> T edt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the stand-in publisher: stubs/publish LAYOUT VERSION SEQUENCE DIR. */
    static void publish(String layout, String version, int sequence, Path folder, int minimumLauncher) throws Exception {
        ProcessBuilder publisher = new ProcessBuilder("stubs/publish", layout, version, String.valueOf(sequence), folder.toString())
                .redirectErrorStream(true).redirectOutput(Harness.LOG);
        publisher.environment().put("MINIMUM_LAUNCHER", String.valueOf(minimumLauncher));
        if (publisher.start().waitFor() != 0) {
            throw new AssertionError("stubs/publish failed");
        }
    }

    /** Waits until the update check has finished and the buttons are back. */
    void awaitCheck() throws Exception {
        javax.swing.AbstractButton retry = find("check-updates");
        waitFor(() -> retry.isEnabled() && "Check for updates".equals(retry.getText()));
        edt(() -> null);
    }

    static void deleteTree(Path folder) throws Exception {
        if (Files.exists(folder)) {
            try (var paths = Files.walk(folder)) {
                for (Path path : (Iterable<Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    static Properties properties(Path file) throws Exception {
        Properties values = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            values.load(input);
        }
        return values;
    }
}
