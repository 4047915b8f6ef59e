/*
 * Runs a desktop launcher window that makes sure a verified game client jar is installed and then
 * starts it as a separate Java process. The constructor picks a per-user storage directory, and
 * main takes an exclusive file lock there so a second copy only shows a notice, then builds the
 * window on the Swing event thread. check and launch each hand their work to one daemon worker
 * thread, and the busy flag keeps them from running at the same time. Progress reaches the labels
 * through ui, which hops back to the event thread. The ready field carries the release that check
 * chose over to launch.
 */
package fate.launcher;

import fate.ui.FateButton;
import fate.ui.SeasonTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public final class Launcher {
    private final Path root;
    private final Path app;
    /**
     * A single thread runs update and launch tasks one after another in submission order, and it
     * is a daemon so it never keeps the JVM alive after the window closes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FATE updater");
        thread.setDaemon(true);
        return thread;
    });

    private JFrame frame;
    private JLabel status;
    private JLabel detail;
    private JLabel version;
    private JButton play;
    private JButton retry;
    private JProgressBar progress;
    /**
     * Volatile because the worker thread writes it while the event thread reads it in launch and
     * in the enable logic at the end of each task.
     */
    private volatile Release ready;
    private FileChannel lockChannel;
    private FileLock lock;
    /**
     * Set from the --play argument before the window exists, and cleared the first time a check
     * ends with a release, so an automatic launch happens at most once.
     */
    private boolean startRequested;
    /**
     * Shared guard for check and launch: it is claimed with compareAndSet on the event thread and
     * released only in the event-thread callback that ends each worker task.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Holds the started client only while launch waits on it, and is reset to null in that task's
     * finally block.
     */
    private volatile Process gameProcess;

    private static final Color LAVENDER = new Color(0xCDB6FF);
    private static final Color CREAM = new Color(0xF4EFFF);

    public Launcher() throws Exception {
        String local = System.getenv("LOCALAPPDATA");
        String overridden = System.getProperty("fate.launcher.storage");
        // Precedence is the fate.launcher.storage property, then a folder under LOCALAPPDATA, then
        // a hidden .fate-launcher folder in the home directory when LOCALAPPDATA is unset.
        this.root = (overridden != null ? Path.of(overridden)
                : local == null ? Path.of(System.getProperty("user.home"), ".fate-launcher")
                : Path.of(local, "FateRSPS", "Launcher")).toAbsolutePath();
        Files.createDirectories(root);
        // Directory that contains the launcher's own jar or class folder; bundled falls back to a
        // "bundled" folder beside it.
        app = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        // Runs only after root is assigned, because the saved appearance file is read from root.
        loadAppearance();
    }

    public static void main(String[] arguments) {
        try {
            System.setProperty("sun.awt.noerasebackground", "true");
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            Launcher launcher = new Launcher();
            // --play may appear anywhere among the arguments.
            launcher.startRequested = Arrays.asList(arguments).contains("--play");
            launcher.lockChannel = FileChannel.open(launcher.root.resolve("launcher.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null while another process holds the lock, so a second launcher
            // shows a notice and returns without opening a window.
            launcher.lock = launcher.lockChannel.tryLock();
            if (launcher.lock == null) {
                JOptionPane.showMessageDialog(null, "FATE Launcher is already open.", "FATE", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Releases the lock and closes its channel at JVM exit; failures are ignored because
            // the process is ending anyway.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    launcher.lock.release();
                    launcher.lockChannel.close();
                } catch (Exception ignored) {
                }
            }));
            // The window is built on the event thread because every Swing component below is
            // created and changed there.
            SwingUtilities.invokeLater(launcher::show);
        } catch (Exception exception) {
            // Any failure before the window appears, such as an uncreatable storage folder or lock
            // file, ends in this dialog.
            JOptionPane.showMessageDialog(null, "FATE could not start.\n" + exception.getMessage(), "FATE Launcher", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void show() {
        // In fate.preview.offline mode the window is shown, but check and launch both return at
        // once.
        frame = new JFrame(Boolean.getBoolean("fate.preview.offline") ? "FATE Premium Preview" : "FATE Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        // With a null layout every child is placed by absolute bounds through add; the panel is a
        // fixed 960 by 640 and the frame cannot be resized, so those coordinates stay valid.
        JPanel root = new JPanel(null) {
            private final BufferedImage logo = loadImage("logo.png");

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Paint order is the seasonal artwork stretched to the panel, a darkening gradient
                // from y 190 to 610, a purple glow behind the logo, the logo, and then the rounded
                // card behind the status area.
                g.drawImage(SeasonTheme.artwork(), 0, 0, getWidth(), getHeight(), null);
                g.setPaint(new GradientPaint(0, 190, new Color(12, 8, 20, 25), 0, 610, new Color(10, 7, 18, 240)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setPaint(new RadialGradientPaint(480, 170, 250,
                        new float[]{0f, 1f}, new Color[]{new Color(80, 35, 130, 65), new Color(20, 10, 35, 0)}));
                g.fillOval(230, 0, 500, 340);
                g.drawImage(logo, 300, 28, 360, 219, null);

                g.setColor(new Color(19, 13, 30, 237));
                // The card covers x 48 to 912 and y 318 to 538; its outline is one pixel smaller
                // so the stroke stays on the fill, and the line at y 367 divides the header row
                // from the status text.
                g.fillRoundRect(48, 318, 864, 220, 22, 22);
                g.setColor(new Color(148, 110, 204, 160));
                g.drawRoundRect(48, 318, 863, 219, 22, 22);
                g.setColor(new Color(203, 181, 255, 75));
                g.drawLine(72, 367, 888, 367);
                g.dispose();
            }
        };
        root.setPreferredSize(new Dimension(960, 640));
        root.setBackground(new Color(0x101116));
        frame.setContentPane(root);

        JLabel chapter = label("YOUR NEXT CHAPTER", new Font("Segoe UI", Font.BOLD, 13), CREAM);
        chapter.setHorizontalAlignment(SwingConstants.CENTER);
        add(root, chapter, 280, 257, 400, 24);

        JLabel slogan = label("One world. Your story.", new Font("Segoe UI", Font.PLAIN, 12), new Color(0xC5B5D9));
        slogan.setHorizontalAlignment(SwingConstants.CENTER);
        add(root, slogan, 280, 282, 400, 22);

        JButton guide = button("How to play", false);
        add(root, guide, 56, 32, 134, 38);
        guide.addActionListener(event -> JOptionPane.showMessageDialog(frame,
                "1. Choose PLAY NOW.\n"
                        + "2. Select your saved account or enter your credentials.\n"
                        + "3. New player? Follow the registration guidance on the login screen.\n"
                        + "\n"
                        + "Returning players: use your existing username and password.",
                "Welcome to FATE", JOptionPane.INFORMATION_MESSAGE));

        JButton website = button("Website", false);
        add(root, website, 770, 32, 134, 38);
        website.addActionListener(event -> browse("https://launcher-site.example/"));

        add(root, label("FATE GAME CLIENT", new Font("Segoe UI", Font.BOLD, 11), LAVENDER), 73, 331, 350, 24);
        version = label("Preparing your client", new Font("Segoe UI", Font.PLAIN, 11), new Color(0xBEB0CF));
        version.setHorizontalAlignment(SwingConstants.RIGHT);
        add(root, version, 580, 331, 306, 24);

        status = label("Getting ready", new Font("Segoe UI", Font.BOLD, 22), CREAM);
        add(root, status, 73, 382, 565, 34);
        detail = label("Checking your installed release...", new Font("Segoe UI", Font.PLAIN, 12), new Color(0xC5B9D7));
        add(root, detail, 74, 423, 558, 28);

        // Replaces the look-and-feel drawing with a plain track and fill and draws no percentage
        // text.
        progress = new JProgressBar(0, 100) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(0x34253F));
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);
                g.setColor(LAVENDER);
                if (isIndeterminate()) {
                    // A quarter-width block sweeps across the bar every 1.8 seconds.
                    int block = getWidth() / 4;
                    // Worked example for a width of 538: block is 134, and at 900 ms into the
                    // cycle the offset is 900 * 672 / 1800 - 134 = 202. At 0 ms the block starts
                    // fully off the left edge.
                    int offset = (int) ((System.currentTimeMillis() % 1800L) * (getWidth() + block) / 1800L) - block;
                    g.fillRoundRect(offset, 0, block, getHeight(), 5, 5);
                } else {
                    // The fill width is the width times the completed fraction, so 42 percent of
                    // 538 gives 225 pixels.
                    g.fillRoundRect(0, 0, (int) (getWidth() * getPercentComplete()), getHeight(), 5, 5);
                }
                g.dispose();
            }
        };
        progress.setUI(new BasicProgressBarUI());
        progress.setBorderPainted(false);
        progress.setOpaque(false);
        add(root, progress, 74, 473, 538, 5);

        play = button("PLAY NOW", true);
        // Stays disabled until a check finishes with a release in ready.
        play.setEnabled(false);
        add(root, play, 664, 389, 222, 66);
        play.addActionListener(event -> launch());

        retry = button("Check for updates", false);
        retry.setEnabled(false);
        add(root, retry, 664, 468, 222, 36);
        retry.addActionListener(event -> check());

        add(root, label("Automatic updates. Same shortcut.", new Font("Segoe UI", Font.PLAIN, 11), new Color(0xAFA0C2)), 74, 490, 555, 24);

        add(root, label("launcher-site.example", new Font("Segoe UI", Font.PLAIN, 11), new Color(0xAFA0C2)), 49, 555, 300, 23);
        add(root, label("APPEARANCE", new Font("Segoe UI", Font.BOLD, 10), LAVENDER), 577, 553, 95, 26);
        // The labels and SeasonTheme.CHOICES are matched by position, because the selected index
        // is used to look up the stored choice.
        JComboBox<String> appearance = new JComboBox<>(SeasonTheme.CHOICE_LABELS);
        appearance.setUI(new BasicComboBoxUI());
        appearance.setBackground(new Color(0x22172F));
        appearance.setForeground(CREAM);
        appearance.setBorder(BorderFactory.createLineBorder(new Color(0x796190)));
        appearance.setRenderer((list, value, index, selected, focused) -> {
            JLabel item = new JLabel(value);
            item.setOpaque(true);
            item.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            item.setBorder(BorderFactory.createEmptyBorder(7, 9, 7, 9));
            item.setBackground(selected ? new Color(0x573675) : new Color(0x22172F));
            item.setForeground(CREAM);
            return item;
        });
        // BasicComboBoxUI adds its arrow button as a JButton child, and this loop recolours it.
        for (Component child : appearance.getComponents()) {
            if (child instanceof JButton) {
                child.setBackground(new Color(0x392448));
                child.setForeground(LAVENDER);
            }
        }
        // An unknown saved preference gives indexOf -1, which leaves nothing selected. The
        // listener is added after this call, so the initial selection does not trigger a save.
        appearance.setSelectedIndex(Arrays.asList(SeasonTheme.CHOICES).indexOf(SeasonTheme.preference()));
        appearance.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        appearance.setToolTipText("Automatic follows FATE's published season. Your choice stays on this computer.");
        add(root, appearance, 675, 550, 210, 34);
        appearance.addActionListener(event -> {
            SeasonTheme.setPreference(SeasonTheme.CHOICES[appearance.getSelectedIndex()]);
            saveAppearance();
            // A repaint redraws the artwork for the newly chosen theme.
            root.repaint();
        });

        JLabel edition = label("LAUNCHER 1.1.1  /  SEASONAL EDITION", new Font("Segoe UI", Font.PLAIN, 10), new Color(0xAFA0C2));
        edition.setHorizontalAlignment(SwingConstants.RIGHT);
        add(root, edition, 540, 602, 371, 23);
        add(root, label("Your account and game settings stay unchanged.", new Font("Segoe UI", Font.PLAIN, 11), new Color(0xAFA0C2)), 49, 602, 450, 23);

        // A missing or unreadable icon leaves the default frame icon.
        try (var iconStream = Launcher.class.getResourceAsStream("/fate/launcher/icon.png")) {
            if (iconStream != null) {
                frame.setIconImage(ImageIO.read(iconStream));
            }
        } catch (Exception ignored) {
        }
        PremiumView.install(frame, status, detail, version, progress, play, retry, appearance, this::saveAppearance);
        // With fate.launcher.preview the window stays hidden while check still runs; the automatic
        // launch is also suppressed in that mode.
        frame.setVisible(!Boolean.getBoolean("fate.launcher.preview"));
        // The callback is wrapped in invokeLater, so the repaint happens on the event thread
        // whichever thread calls it.
        SeasonTheme.fetchOnce(() -> SwingUtilities.invokeLater(frame::repaint));
        // Offline preview only fills in display text and never calls check, so PLAY stays
        // disabled.
        if (Boolean.getBoolean("fate.preview.offline")) {
            status.setText("Your next chapter awaits.");
            detail.setText("Explore the design. Your installed client and accounts stay untouched.");
            version.setText("VISUAL PREVIEW / GAME LAUNCH DISABLED");
            progress.setValue(100);
            play.setText("PLAY FATE");
        } else {
            check();
        }
    }

    private void loadAppearance() {
        Path file = root.resolve("appearance.properties");
        try {
            // Only a regular file of at most 512 bytes is read. A missing, larger or unreadable
            // file leaves the SeasonTheme defaults, and errors are swallowed.
            if (Files.isRegularFile(file) && Files.size(file) <= 512) {
                Properties values = new Properties();
                try (var input = Files.newInputStream(file)) {
                    values.load(input);
                }
                // Explicit system properties take precedence over the saved file.
                if (System.getProperty("fate.theme") == null) {
                    SeasonTheme.setPreference(values.getProperty("theme", "auto"));
                }
                if (System.getProperty("fate.effects") == null) {
                    // parseBoolean yields false for any value other than a case-insensitive
                    // "true".
                    SeasonTheme.setEffects(Boolean.parseBoolean(values.getProperty("effects", "true")));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes a temporary file in root and moves it over appearance.properties, so the old file is
     * replaced by a complete new one. The finally block removes the temporary file if the move did
     * not consume it. A failure only shows a warning and keeps the in-memory choice.
     */
    private void saveAppearance() {
        Path temporary = null;
        try {
            temporary = Files.createTempFile(root, "appearance-", ".partial");
            Files.writeString(temporary,
                    "theme=" + SeasonTheme.preference() + "\n" + "effects=" + SeasonTheme.effects() + "\n");
            Release.move(temporary, root.resolve("appearance.properties"));
        } catch (Exception error) {
            JOptionPane.showMessageDialog(frame, "Appearance changed for this session, but could not be saved.",
                    "FATE appearance", JOptionPane.WARNING_MESSAGE);
        } finally {
            if (temporary != null) {
                try { Files.deleteIfExists(temporary); } catch (Exception ignored) {}
            }
        }
    }

    private static JLabel label(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    private static void add(JPanel parent, JComponent component, int x, int y, int width, int height) {
        component.setBounds(x, y, width, height);
        parent.add(component);
    }

    private static BufferedImage loadImage(String name) {
        try (var input = Launcher.class.getResourceAsStream("/fate/launcher/" + name)) {
            return ImageIO.read(input);
        } catch (Exception exception) {
            // A missing resource or failed read yields a 1x1 transparent image.
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }

    private static JButton button(String text, boolean primary) {
        return new FateButton(text, primary);
    }

    /**
     * Safe to call from the worker thread because all label and bar changes are queued onto the
     * event thread. A negative percent such as -1 switches the bar to indeterminate and leaves its
     * value unchanged.
     */
    private void ui(String statusText, String detailText, int percent) {
        SwingUtilities.invokeLater(() -> {
            status.setText(statusText);
            detail.setText(detailText);
            progress.setIndeterminate(percent < 0);
            if (percent >= 0) {
                progress.setValue(percent);
            }
        });
    }

    private void check() {
        // Returns at once in offline preview, or while another check or launch holds busy.
        if (Boolean.getBoolean("fate.preview.offline") || !busy.compareAndSet(false, true)) {
            return;
        }
        retry.setText("Checking...");
        // Clearing ready and disabling PLAY prevents a launch of a stale release while the check
        // runs.
        ready = null;
        play.setEnabled(false);
        retry.setEnabled(false);
        ui("Checking for updates", "Your settings and saved profiles stay with you.", -1);
        worker.submit(() -> {
            Release installed = null;
            boolean repair = false;
            try {
                // If the installed record cannot be read, the previous record is used instead and
                // repair is set, which later forces the featured release to be activated again
                // even when it matches.
                try {
                    installed = Release.installed(root);
                } catch (Exception unreadable) {
                    // Fall back to the previously active release record.
                    Path previous = root.resolve("previous.properties");
                    if (Files.isRegularFile(previous)) {
                        try {
                            installed = Release.read(Files.readAllBytes(previous));
                            repair = true;
                        } catch (Exception ignored) {
                        }
                    }
                }
                Release bundled;
                try (var input = bundled("release.properties")) {
                    bundled = Release.read(input.readNBytes(65_537));
                }
                // The same sequence with a different hash means two builds claim one sequence;
                // this is treated as an error rather than choosing one of them.
                if (installed != null && bundled.sequence == installed.sequence && !bundled.sha.equals(installed.sha)) {
                    throw new IOException("Bundled release sequence conflict");
                }
                // The bundled client is installed when nothing is installed, when it is newer
                // (installed 7, bundled 8), or when the sequence is equal but the installed jar
                // fails verification. An older bundle, such as bundled 7 against installed 8, is
                // skipped.
                if (installed == null || bundled.sequence > installed.sequence
                        || bundled.sequence == installed.sequence && !installed.verifies(installed.client(root))) {
                    Path target = bundled.client(root);
                    Files.createDirectories(target.getParent());
                    // The jar is copied into a temporary file in the target's folder and verified
                    // before it is moved into place. The finally block deletes the partial file
                    // whether or not the move happened.
                    Path partial = Files.createTempFile(target.getParent(), "install-", ".partial");
                    try {
                        try (var input = bundled("client.jar"); var output = Files.newOutputStream(partial)) {
                            long copied = 0;
                            byte[] buffer = new byte[65_536];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                copied += count;
                                // Copying stops as soon as the running total passes the size
                                // declared in the bundled record, before the excess chunk is
                                // written.
                                if (copied > bundled.size) {
                                    throw new IOException("Bundled client is too large");
                                }
                                output.write(buffer, 0, count);
                            }
                        }
                        if (!bundled.verifies(partial)) {
                            throw new IOException("Bundled client verification failed");
                        }
                        Release.move(partial, target);
                    } finally {
                        Files.deleteIfExists(partial);
                    }
                    // Activation happens only after the jar is in place, and installed is updated
                    // so the remote comparison below uses the bundled release.
                    bundled.activate(root);
                    installed = bundled;
                }
                Release featured = Release.read(Release.remoteMetadata());
                // A remote release with a lower sequence (installed 9, featured 8) keeps the
                // installed build and ends the check early; the finally block still runs.
                if (comparePublished(installed, featured) < 0) {
                    ready = installed;
                    ui("Your new FATE client is ready", "Website offers " + featured.version + "; your newer verified build is kept.", 100);
                    return;
                }
                // The download happens only when the featured jar is not already at its path and
                // valid. Progress example: 3,145,728 of 10,485,760 bytes shows "3.0 / 10.0 MB" at
                // 30 percent.
                if (!featured.verifies(featured.client(root))) {
                    ui("Updating FATE", "Downloading your approved client...", 0);
                    featured.download(root, (copied, total) -> ui("Updating FATE",
                            String.format("%.1f / %.1f MB", copied / 1_048_576d, total / 1_048_576d),
                            (int) (copied * 100 / total)));
                }
                // Re-activation happens only when repair is set, the featured release differs from
                // the installed one, or the installed jar no longer verifies.
                if (repair || featured.sequence != installed.sequence || !featured.sha.equals(installed.sha)
                        || !installed.verifies(installed.client(root))) {
                    featured.activate(root);
                }
                ready = featured;
                ui("Ready when you are", "Your client matches the signed website release.", 100);
            } catch (Exception exception) {
                // NewLauncherRequired offers no release. Other errors fall back to the installed
                // build if its jar still verifies, with a separate message when the error text is
                // the HTTP 404 one. That verification can itself throw, which the inner catch
                // handles, and every failure is logged.
                try {
                    if (exception instanceof Release.NewLauncherRequired) {
                        ready = null;
                        ui("New launcher available", "Download the latest launcher from launcher-site.example.", 0);
                    } else if (installed != null && installed.verifies(installed.client(root))) {
                        ready = installed;
                        if ("Update service returned HTTP 404".equals(exception.getMessage())) {
                            ui("Ready to play", "Update feed is not published yet. Your verified client is ready.", 100);
                        } else {
                            ui("Your client is ready", "Update check unavailable. Retry, or play your verified version.", 100);
                        }
                    } else {
                        ui("Let's get you back in", "Couldn't prepare the client. Check your connection and try again.", 0);
                    }
                } catch (Exception verificationFailure) {
                    ui("Client repair needed", "Download the launcher again from launcher-site.example.", 0);
                }
                log("update", exception);
            } finally {
                // Runs on the event thread after every outcome: it frees busy, enables PLAY only
                // if ready is set, and uses up startRequested so --play launches once.
                SwingUtilities.invokeLater(() -> {
                    busy.set(false);
                    play.setEnabled(ready != null);
                    retry.setEnabled(true);
                    retry.setText("Check for updates");
                    version.setText(ready == null ? "No verified release" : "CLIENT " + ready.version + " / SIGNATURE VERIFIED");
                    if (startRequested && ready != null && !Boolean.getBoolean("fate.launcher.preview")) {
                        startRequested = false;
                        launch();
                    }
                });
            }
        });
    }

    /**
     * Equal sequences must agree on hash, size and version, or an IOException is thrown. Otherwise
     * the result is the sign of remote minus installed: installed 5 with remote 6 gives 1, and
     * remote 4 gives -1.
     */
    static int comparePublished(Release installed, Release remote) throws IOException {
        if (remote.sequence == installed.sequence && (!remote.sha.equals(installed.sha)
                || remote.size != installed.size || !remote.version.equals(installed.version))) {
            throw new IOException("Release sequence conflict");
        }
        return Long.compare(remote.sequence, installed.sequence);
    }

    private InputStream bundled(String name) throws IOException {
        InputStream packaged = Launcher.class.getResourceAsStream("/bundled/" + name);
        // The classpath /bundled/ resource is tried first, then the bundled folder beside the
        // launcher. If the file is absent from both, Files.newInputStream throws
        // NoSuchFileException.
        return packaged != null ? packaged : Files.newInputStream(app.resolve("bundled").resolve(name));
    }

    private void launch() {
        if (Boolean.getBoolean("fate.preview.offline")) {
            return;
        }
        // Works on a snapshot of ready, so a check that starts later cannot swap the release
        // mid-launch. With no release, or while busy, the method returns without a message.
        Release release = ready;
        if (release == null || !busy.compareAndSet(false, true)) {
            return;
        }
        play.setEnabled(false);
        retry.setEnabled(false);
        play.setText("OPENING FATE");
        ui("Opening FATE", "Your adventure is loading...", 100);
        worker.submit(() -> {
            try {
                Path client = release.client(root);
                // The jar is verified again right before it starts, since the file may have
                // changed after check accepted it.
                if (!release.verifies(client)) {
                    throw new IOException("Client changed after verification");
                }
                // Looks for javaw.exe, then java.exe, then java under the running JVM's home, and
                // uses the first regular file it finds.
                Path java = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
                if (!Files.isRegularFile(java)) {
                    java = Path.of(System.getProperty("java.home"), "bin", "java.exe");
                }
                if (!Files.isRegularFile(java)) {
                    java = Path.of(System.getProperty("java.home"), "bin", "java");
                }
                if (!Files.isRegularFile(java)) {
                    throw new IOException("Java executable not found");
                }
                // Any JVM feature version other than 11 aborts the launch with a message pointing
                // to the bundled-runtime entry point.
                if (Runtime.version().feature() != 11) {
                    throw new IOException("Open the complete launcher through its bundled-runtime entry point");
                }
                // The current appearance settings are passed as system properties so the client
                // matches the launcher. The client gets a 1024 MB heap, runs in root, and appends
                // its output and errors to the log files there.
                ProcessBuilder builder = new ProcessBuilder(java.toString(), "-ea", "-Xmx1024m",
                        "-Dfate.theme=" + SeasonTheme.current(), "-Dfate.effects=" + SeasonTheme.effects(),
                        "-Dfate.accent=" + SeasonTheme.accentIndex(), "-Dfate.density=" + SeasonTheme.density(),
                        "-Dfate.shade=" + SeasonTheme.shade(),
                        "-jar", client.toString(), "-rs", "RSPS_HOSTED");
                builder.directory(root.toFile());
                builder.redirectOutput(ProcessBuilder.Redirect.appendTo(root.resolve("client.out.log").toFile()));
                builder.redirectError(ProcessBuilder.Redirect.appendTo(root.resolve("client.err.log").toFile()));
                Process process = builder.start();
                gameProcess = process;
                logLine("launch: Java " + Runtime.version() + " at " + java + "; client PID " + process.pid()
                        + "; release " + release.sha);
                // After up to six seconds, a non-zero exit counts as a startup failure. A zero
                // exit falls through to the "Welcome back" text, and a process that is still
                // running is reported as open.
                if (process.waitFor(6, TimeUnit.SECONDS)) {
                    if (process.exitValue() != 0) {
                        throw new IOException("Client exited during startup. See client.err.log");
                    }
                } else {
                    ui("FATE is open", "Press PLAY NOW again to open another game window.", 100);
                }
                if (!process.isAlive()) {
                    ui("Welcome back", "Ready for your next session.", 100);
                }
            } catch (Exception exception) {
                ui("Couldn't open FATE", "Try again. If it continues, download a fresh launcher.", 0);
                log("launch", exception);
            } finally {
                // Busy is released even while the client keeps running, so PLAY can open another
                // game window.
                gameProcess = null;
                SwingUtilities.invokeLater(() -> {
                    busy.set(false);
                    play.setText("PLAY NOW");
                    play.setEnabled(ready != null);
                    retry.setEnabled(true);
                });
            }
        });
    }

    private void log(String action, Exception exception) {
        try {
            // Appends one timestamped line per failure; write errors are ignored so logging never
            // interrupts the update or launch paths.
            Files.writeString(root.resolve("launcher.log"), Instant.now() + " " + action + ": "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage() + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    private void logLine(String message) {
        try {
            Files.writeString(root.resolve("launcher.log"), Instant.now() + " " + message + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    private void browse(String address) {
        try {
            // If the desktop browser cannot be used, a dialog shows the address instead.
            Desktop.getDesktop().browse(URI.create(address));
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(frame, "Visit " + address, "FATE website", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
