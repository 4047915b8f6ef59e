package fate.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fate.ui.InterfaceAudio;
import fate.ui.SeasonTheme;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppearanceTest {
    @TempDir
    Path storage;
    private Harness launcher;

    @AfterEach
    void close() throws Exception {
        if (launcher != null) {
            launcher.close();
        }
    }

    private Properties saved() throws Exception {
        return Harness.properties(storage.resolve("appearance.properties"));
    }

    private Properties style() throws Exception {
        return Harness.properties(storage.resolve("launcher-style-r10.properties"));
    }

    /** The scene as the Discover page paints it, one pixel inside the artwork. */
    private int scenePixel() throws Exception {
        Component scene = launcher.find("realm-scene");
        return Harness.edt(() -> {
            BufferedImage image = new BufferedImage(scene.getWidth(), scene.getHeight(), BufferedImage.TYPE_INT_RGB);
            scene.paint(image.getGraphics());
            return image.getRGB(600, 12);
        });
    }

    @Test
    void themeCardsAndTheLoginComboChooseTheSceneEverywhere() throws Exception {
        launcher = Harness.start(storage);
        launcher.click("reset-classic");
        int classic = scenePixel();
        launcher.click("nav-appearance");
        launcher.click("theme-halloween");
        assertEquals("halloween", SeasonTheme.current());
        assertEquals("halloween", saved().getProperty("theme"));
        assertEquals("4", style().getProperty("accent"));
        assertEquals("true", style().getProperty("matchTheme"));
        JComboBox<String> combo = launcher.find("login-season");
        assertEquals("Halloween", Harness.edt(combo::getSelectedItem));
        launcher.click("collection-worlds");
        assertTrue(launcher.<Component>find("theme-crimson").isShowing());
        launcher.click("theme-crimson");
        assertEquals(1, SeasonTheme.accentIndex());
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(Arrays.asList(SeasonTheme.CHOICES).indexOf("emberkeep")));
        assertEquals("emberkeep", saved().getProperty("theme"));
        assertEquals("1", style().getProperty("accent"));
        launcher.click("nav-home");
        assertNotEquals(classic, scenePixel());
    }

    @Test
    void classicAutomaticSurpriseAndFullPreview() throws Exception {
        launcher = Harness.start(storage);
        launcher.click("nav-appearance");
        launcher.click("theme-winter");
        launcher.click("follow-season");
        assertEquals("auto", saved().getProperty("theme"));
        assertEquals(Boolean.TRUE, launcher.<AbstractButton>find("follow-season").getClientProperty("active"));
        assertEquals(SeasonTheme.matchingAccent("auto"), SeasonTheme.accentIndex());
        launcher.click("reset-classic");
        assertEquals("classic", saved().getProperty("theme"));
        launcher.click("theme-easter");
        launcher.click("random-scene");
        String surprise = saved().getProperty("theme");
        assertNotEquals("easter", surprise);
        assertTrue(Arrays.asList(LauncherStyle.HOLIDAYS).contains(surprise));
        launcher.click("theme-preview");
        assertEquals("home", launcher.view.currentPage());
    }

    @Test
    void finishControlsChangeAndSaveTheLook() throws Exception {
        launcher = Harness.start(storage);
        launcher.click("nav-appearance");
        launcher.click("accent-3");
        assertEquals(3, SeasonTheme.accentIndex());
        assertEquals("false", style().getProperty("matchTheme"));
        assertFalse(launcher.<AbstractButton>find("match-theme").isSelected());
        launcher.click("match-theme");
        assertEquals("true", style().getProperty("matchTheme"));
        launcher.click("density-2");
        assertEquals("2", style().getProperty("intensity"));
        assertEquals(Boolean.TRUE, launcher.<AbstractButton>find("density-2").getClientProperty("active"));
        JSlider shade = launcher.find("scene-shade");
        SwingUtilities.invokeAndWait(() -> shade.setValue(50));
        assertEquals("50", style().getProperty("shade"));
        assertEquals(127, SeasonTheme.shadeAlpha());
        launcher.click("cursor-depth");
        assertEquals("true", style().getProperty("depth"));
        launcher.click("effects-toggle");
        assertEquals("false", saved().getProperty("effects"));
        assertEquals("Motion off", launcher.<AbstractButton>find("effects-toggle").getText());
        assertFalse(launcher.<Component>find("cursor-depth").isEnabled());
        launcher.click("reset-look");
        Properties style = style();
        assertEquals(List.of("1", "25", "false", "true"), List.of(style.getProperty("intensity"),
                style.getProperty("shade"), style.getProperty("depth"), style.getProperty("matchTheme")));
        assertEquals("true", saved().getProperty("effects"));
        assertEquals(25, shade.getValue());
    }

    @Test
    void interfaceSoundsAreOptInAndSaved() throws Exception {
        launcher = Harness.start(storage);
        launcher.click("nav-help");
        assertFalse(launcher.<AbstractButton>find("interface-sounds").isSelected());
        assertEquals("Enable Quiet interface sounds to hear a preview.", launcher.clickForDialog("sound-preview"));
        launcher.click("interface-sounds");
        assertTrue(InterfaceAudio.enabled());
        assertEquals("true", Harness.properties(storage.resolve("interface-sounds.properties")).getProperty("enabled"));
        launcher.click("sound-preview");
        launcher.click("nav-home");
        assertTrue(Harness.noDialog(300));
        launcher.click("nav-help");
        launcher.click("interface-sounds");
        assertEquals("false", Harness.properties(storage.resolve("interface-sounds.properties")).getProperty("enabled"));
    }

    @Test
    void savedAppearanceIsRestoredAtTheNextStart() throws Exception {
        Files.writeString(storage.resolve("appearance.properties"), "theme=winter\neffects=false\n");
        Files.writeString(storage.resolve("launcher-style-r10.properties"), "accent=3\nshade=40\nmatchTheme=false\n");
        launcher = Harness.start(storage);
        assertEquals("winter", SeasonTheme.preference());
        assertFalse(SeasonTheme.effects());
        assertEquals(3, SeasonTheme.accentIndex());
        assertEquals(40, launcher.<JSlider>find("scene-shade").getValue());
        assertEquals("Winter", launcher.<JComboBox<?>>find("login-season").getSelectedItem());
        assertEquals("Motion off", launcher.<AbstractButton>find("effects-toggle").getText());
    }

    @Test
    void failedSavesKeepTheSessionChangeAndSaySo() throws Exception {
        // A folder in place of each settings file makes every save fail.
        for (String name : List.of("appearance.properties", "launcher-style-r10.properties", "interface-sounds.properties")) {
            Files.createDirectories(storage.resolve(name).resolve("blocked"));
        }
        launcher = Harness.start(storage);
        launcher.click("nav-appearance");
        assertEquals("Your appearance changed for this session but could not be saved.", launcher.clickForDialog("accent-2"));
        assertEquals(2, SeasonTheme.accentIndex());
        boolean effects = SeasonTheme.effects();
        assertEquals("Appearance changed for this session, but could not be saved.", launcher.clickForDialog("effects-toggle"));
        assertEquals(!effects, SeasonTheme.effects());
        launcher.click("nav-help");
        assertEquals("The sound preference could not be saved. Your other settings are unchanged.",
                launcher.clickForDialog("interface-sounds"));
        assertFalse(InterfaceAudio.enabled());
        assertFalse(launcher.<AbstractButton>find("interface-sounds").isSelected());
    }
}
