package fate.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fate.ui.SeasonTheme;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update check and PLAY against the stand-in update service and home site in stubs/. */
class UpdateTest {
    static final Path BUNDLED = Path.of("target", "bundled");
    @TempDir
    static Path served;
    @TempDir
    Path storage;
    private static Process server;
    private Harness launcher;

    @BeforeAll
    static void serve() throws Exception {
        Harness.publish("bundled", "1.0.0", 1, BUNDLED, 1);
        Files.createDirectories(served.resolve("launcher"));
        Files.writeString(served.resolve("launcher/season.txt"), "winter\n");
        server = new ProcessBuilder("java", "stubs/UpdateServer.java", served.toString()).redirectErrorStream(true).redirectOutput(Harness.LOG).start();
        Harness.waitFor(() -> {
            try (Socket probe = new Socket("127.0.0.1", 443)) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    @AfterEach
    void close() throws Exception {
        launcher.close();
    }

    private void check() throws Exception {
        launcher.click("check-updates");
        launcher.awaitCheck();
    }

    private Path feed() {
        return served.resolve("client-updates");
    }

    @Test
    void checkInstallsTheBundledClientThenTheNewerSignedFeedRelease() throws Exception {
        Harness.publish("feed", "1.1.0", 2, served, 1);
        launcher = Harness.start(storage);
        launcher.awaitCheck();
        assertTrue(launcher.shows("Ready when you are"));
        assertTrue(launcher.shows("CLIENT 1.1.0 / SIGNATURE VERIFIED"));
        assertTrue(launcher.<AbstractButton>find("play").isEnabled());
        assertArrayEquals(Files.readAllBytes(feed().resolve("stable.properties")), Files.readAllBytes(storage.resolve("current.properties")));
        assertArrayEquals(Files.readAllBytes(BUNDLED.resolve("release.properties")), Files.readAllBytes(storage.resolve("previous.properties")));
    }

    @Test
    void playStartsTheVerifiedClientOnJava11WithTheChosenLook() throws Exception {
        Harness.publish("feed", "1.1.0", 2, served, 1);
        Files.writeString(storage.resolve("appearance.properties"), "theme=emberkeep\neffects=false\n");
        Files.writeString(storage.resolve("launcher-style-r10.properties"), "accent=3\nintensity=2\nshade=40\nmatchTheme=false\n");
        launcher = Harness.start(storage, "--play");
        Path output = storage.resolve("client.out.log");
        Harness.waitFor(() -> Files.exists(output) && read(output).contains("effects="));
        assertTrue(read(output).contains("FATE client 1.1.0 arguments=[-rs, RSPS_HOSTED] theme=emberkeep accent=3 density=2 shade=40 effects=false"));
        String log = read(storage.resolve("launcher.log"));
        assertTrue(log.contains("launch: Java 11."), log);
        Harness.waitFor(() -> {
            try {
                return launcher.shows("FATE is open");
            } catch (Exception e) {
                return false;
            }
        });
        Matcher pid = Pattern.compile("client PID (\\d+)").matcher(log);
        assertTrue(pid.find());
        ProcessHandle.of(Long.parseLong(pid.group(1))).ifPresent(ProcessHandle::destroy);
    }

    @Test
    void automaticSeasonFollowsTheHomeSite() throws Exception {
        launcher = Harness.start(storage);
        launcher.click("nav-appearance");
        launcher.click("follow-season");
        Harness.waitFor(() -> "winter".equals(SeasonTheme.current()));
        assertTrue(launcher.shows("Winter / Website season"));
    }

    @Test
    void everyFeedOutcomeKeepsOrRefusesTheRightClient() throws Exception {
        Harness.deleteTree(feed());
        launcher = Harness.start(storage);
        launcher.awaitCheck();
        assertTrue(launcher.shows("Update feed is not published yet. Your verified client is ready."));
        assertTrue(launcher.shows("CLIENT 1.0.0 / SIGNATURE VERIFIED"));

        Harness.publish("feed", "1.1.0", 2, served, 1);
        check();
        // An unreadable current.properties is rebuilt from previous.properties.
        Files.writeString(storage.resolve("current.properties"), "payload=garbage\n");
        check();
        assertTrue(launcher.shows("Ready when you are"));
        assertArrayEquals(Files.readAllBytes(feed().resolve("stable.properties")), Files.readAllBytes(storage.resolve("current.properties")));

        Harness.publish("feed", "1.0.5", 1, served, 1);
        check();
        assertTrue(launcher.shows("Website offers 1.0.5; your newer verified build is kept."));
        assertTrue(launcher.shows("CLIENT 1.1.0 / SIGNATURE VERIFIED"));

        Harness.publish("feed", "1.2.0", 3, served, 2);
        check();
        assertTrue(launcher.shows("New launcher available"));
        assertTrue(launcher.shows("No verified release"));
        assertFalse(launcher.<AbstractButton>find("play").isEnabled());

        server.destroy();
        server.waitFor();
        check();
        assertTrue(launcher.shows("Update check unavailable. Retry, or play your verified version."));
        serve();
    }

    @Test
    void changedClientsAreRefused() throws Exception {
        Harness.publish("feed", "1.1.0", 2, served, 1);
        Path jar = feed().resolve("releases/1.1.0/client.jar");
        byte[] original = Files.readAllBytes(jar), changed = original.clone();
        changed[changed.length / 2] ^= 1;
        Files.write(jar, changed);
        launcher = Harness.start(storage);
        launcher.awaitCheck();
        assertTrue(launcher.shows("Update check unavailable. Retry, or play your verified version."));
        assertTrue(launcher.shows("CLIENT 1.0.0 / SIGNATURE VERIFIED"));
        assertTrue(read(storage.resolve("launcher.log")).contains("The downloaded client did not match its signed release"));

        // The jar is verified again just before it starts.
        Files.write(jar, original);
        check();
        Path installed = Release.installed(storage).client(storage);
        Files.write(installed, changed);
        launcher.click("play");
        launcher.awaitCheck();
        assertTrue(launcher.shows("Couldn't open FATE"));
        assertTrue(read(storage.resolve("launcher.log")).contains("Client changed after verification"));

        // A bundled client that does not verify leaves nothing to play.
        Path bundled = BUNDLED.resolve("client.jar");
        byte[] good = Files.readAllBytes(bundled), bad = good.clone();
        bad[bad.length / 2] ^= 1;
        Files.write(bundled, bad);
        try {
            launcher.close();
            launcher = Harness.start(storage.resolve("fresh"));
            launcher.awaitCheck();
            assertTrue(launcher.shows("Let's get you back in"));
            assertTrue(launcher.shows("No verified release"));
        } finally {
            Files.write(bundled, good);
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception missing) {
            return "";
        }
    }
}
