package fate.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path storage;
    private Harness launcher;

    @AfterEach
    void close() throws Exception {
        if (launcher != null) {
            launcher.close();
        }
        System.clearProperty("fate.preview.offline");
        System.clearProperty("fate.launcher.preview");
    }

    @Test
    void opensOnDiscover() throws Exception {
        launcher = Harness.start(storage);
        assertTrue(launcher.frame.isShowing());
        assertEquals("FATE Launcher", launcher.frame.getTitle());
        assertEquals("home", launcher.view.currentPage());
        assertTrue(launcher.<Component>find("realm-scene").isShowing());
        assertTrue(Files.exists(storage.resolve("launcher.lock")));
    }

    @Test
    void secondStartOnTheSameStorageIsRefused() throws Exception {
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfate.launcher.storage=" + storage, "-Dfate.launcher.preview=true", "-Dfate.preview.offline=true",
                "-cp", classes.toString(), "fate.launcher.Launcher").redirectErrorStream(true).redirectOutput(Harness.LOG).start();
        try {
            Harness.waitFor(() -> Files.exists(storage.resolve("launcher.lock")));
            Thread.sleep(1500);
            System.setProperty("fate.launcher.storage", storage.toString());
            Thread second = new Thread(() -> Launcher.main(new String[0]));
            second.start();
            assertEquals("FATE Launcher is already open.", Harness.dialog());
            second.join(10_000);
            assertFalse(second.isAlive());
        } finally {
            first.destroyForcibly();
        }
    }

    @Test
    void navigationAndTilesOpenEachPage() throws Exception {
        launcher = Harness.start(storage);
        String[][] pages = {{"nav-board", "board", "quest-note-0"}, {"nav-companion", "companion", null},
            {"nav-appearance", "appearance", "theme-halloween"}, {"nav-help", "help", "interface-sounds"},
            {"nav-home", "home", "realm-scene"}, {"open-appearance", "appearance", "live-scene-preview"},
            {"open-companion", "companion", null}, {"open-board", "board", "board-scenes"},
            {"board-scenes", "appearance", "theme-moonharbor"}};
        for (String[] page : pages) {
            if (page[0].startsWith("open-")) {
                launcher.click("nav-home");
            }
            launcher.click(page[0]);
            assertEquals(page[1], launcher.view.currentPage(), page[0]);
            assertEquals("home".equals(page[1]), launcher.<Component>find("realm-scene").isShowing(), page[0]);
            if (page[2] != null) {
                assertTrue(launcher.<Component>find(page[2]).isShowing(), page[0]);
            }
        }
        assertFalse(launcher.<Component>find("theme-halloween").isShowing());
    }

    @Test
    void linksShowTheAddressWhenNoBrowserOpens() throws Exception {
        launcher = Harness.start(storage);
        assertEquals("Open https://discord.gg/example-server in your browser.", launcher.clickForDialog("join-discord"));
        assertEquals("Open https://discord.gg/example-server in your browser.", launcher.clickForDialog("board-discord"));
        assertEquals("Open https://game-home.example/ in your browser.", launcher.clickForDialog("board-website"));
    }

    @Test
    void offlinePreviewChecksLaunchesAndLinksNothing() throws Exception {
        System.setProperty("fate.preview.offline", "true");
        launcher = Harness.start(storage);
        assertEquals("FATE Premium Preview", launcher.frame.getTitle());
        launcher.click("check-updates");
        launcher.click("play");
        launcher.click("join-discord");
        assertTrue(Harness.noDialog(500));
        assertTrue(launcher.shows("VISUAL PREVIEW / GAME LAUNCH DISABLED"));
        assertFalse(Files.exists(storage.resolve("launcher.log")));
    }

    @Test
    void launcherPreviewBuildsTheWindowWithoutShowingIt() throws Exception {
        System.setProperty("fate.launcher.preview", "true");
        launcher = Harness.start(storage);
        assertFalse(launcher.frame.isVisible());
        assertEquals("home", launcher.view.currentPage());
    }
}
