package fate.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PremiumLiveTest {
    @Test
    void portableStartKeepsItsStateBesideTheLauncher() throws Exception {
        System.clearProperty("fate.launcher.storage");
        PremiumLive.main(new String[0]);
        Harness launcher = Harness.window();
        try {
            Path code = Path.of(PremiumLive.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path state = code.getParent().resolve("CLIENT_STATE");
            assertEquals(state.toString(), System.getProperty("fate.launcher.storage"));
            assertTrue(Files.exists(state.resolve("launcher.lock")));
            assertTrue(launcher.frame.isShowing());
            assertEquals("home", launcher.view.currentPage());
        } finally {
            launcher.close();
        }
    }
}
