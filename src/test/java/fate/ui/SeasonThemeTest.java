package fate.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SeasonThemeTest {
    @Test
    void anExplicitSceneWinsAndAutomaticOrUnknownFollowsTheSeason() {
        SeasonTheme.setPreference("winter");
        assertEquals("winter", SeasonTheme.current());
        SeasonTheme.setPreference("auto");
        assertEquals("classic", SeasonTheme.current());
        SeasonTheme.setPreference("nebula");
        assertEquals("nebula", SeasonTheme.preference());
        assertEquals("classic", SeasonTheme.current());
    }

    @Test
    void matchingAccentsFollowTheSceneUnlessACustomAccentIsChosen() {
        int[] expected = {0, 0, 4, 4, 1, 5, 2, 4, 0, 1, 2, 3, 4, 5, 3, 0, 1, 4};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], SeasonTheme.matchingAccent(SeasonTheme.CHOICES[i]), SeasonTheme.CHOICES[i]);
        }
        assertEquals(0, SeasonTheme.matchingAccent("season"));
        SeasonTheme.setPreference("sapphire");
        SeasonTheme.setFinish(1, 1, 40);
        SeasonTheme.matchTheme(true);
        assertEquals(3, SeasonTheme.accentIndex());
        SeasonTheme.matchTheme(false);
        assertEquals(1, SeasonTheme.accentIndex());
        assertEquals(102, SeasonTheme.shadeAlpha());
    }

    @Test
    void artworkIsCachedPerSceneAndDensity() {
        SeasonTheme.setFinish(0, 1, 25);
        BufferedImage natural = SeasonTheme.artwork("emerald");
        assertEquals(1360, natural.getWidth());
        assertSame(natural, SeasonTheme.artwork("emerald"));
        assertNotEquals(natural.getRGB(0, 0), SeasonTheme.artwork("crimson").getRGB(0, 0));
        SeasonTheme.setFinish(0, 0, 25);
        assertNotEquals(natural.getRGB(0, 0), SeasonTheme.artwork("emerald").getRGB(0, 0));
    }
}
