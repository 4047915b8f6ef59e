package fate.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fate.ui.SeasonTheme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherStyleTest {
    @TempDir
    Path storage;

    private LauncherStyle load(String settings) throws Exception {
        System.setProperty("fate.launcher.storage", storage.toString());
        Files.writeString(storage.resolve("launcher-style-r10.properties"), settings);
        return new LauncherStyle();
    }

    private static List<Object> values(LauncherStyle style) {
        return List.of(style.accent, style.intensity, style.shade, style.depth, style.matchTheme);
    }

    @Test
    void loadKeepsValuesInsideTheirBoundsAndFallsBackOtherwise() throws Exception {
        assertEquals(List.of(5, 2, 70, true, false), values(load("accent=5\nintensity=2\nshade=70\ndepth=true\nmatchTheme=false\n")));
        assertEquals(List.of(0, 0, 0, false, true), values(load("accent=0\nintensity=0\nshade=0\n")));
        assertEquals(List.of(0, 1, 25, false, true), values(load("accent=6\nintensity=-1\nshade=90\n")));
        assertEquals(List.of(0, 1, 25, false, true), values(load("accent=two\nintensity=\nshade=1e3\n")));
        // A file over 2048 bytes is not read at all.
        assertEquals(List.of(0, 1, 25, false, true), values(load("accent=4\n#" + "x".repeat(2048) + "\n")));
        // Loading pushes the finish into SeasonTheme.
        load("accent=3\nshade=40\nmatchTheme=false\n");
        assertEquals(3, SeasonTheme.accentIndex());
        assertEquals(40, SeasonTheme.shade());
    }

    @Test
    void withoutStorageNothingIsSavedButTheThemeStillChanges() throws Exception {
        System.clearProperty("fate.launcher.storage");
        LauncherStyle style = new LauncherStyle();
        style.accent = 5;
        style.matchTheme = false;
        style.save();
        assertEquals(5, SeasonTheme.accentIndex());
        try (var files = Files.list(storage)) {
            assertEquals(0, files.count());
        }
    }
}
