/*
 * Stand-in for the FATE game client, and the one example of fate.client.FateSplashSkin. The
 * launcher starts it as "java -Dfate.* ... -jar client.jar ARGUMENTS"; it shows the themed loading
 * splash, runs its progress to 100 %, prints what it received (client.out.log under the launcher's
 * storage) and stays open until its window is closed. The real client and its game server are not
 * part of this repository.
 */

import fate.client.FateSplashSkin;
import fate.ui.SeasonTheme;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class FateClient {
    public static void main(String[] arguments) throws IOException {
        String version;
        // stubs/publish writes the version into the jar's manifest.
        try (InputStream input = FateClient.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            version = new Manifest(input).getMainAttributes().getValue("Implementation-Version");
        }
        System.out.println("FATE client " + version + " arguments=" + Arrays.toString(arguments)
                + " theme=" + SeasonTheme.current() + " accent=" + SeasonTheme.accentIndex()
                + " density=" + SeasonTheme.density() + " shade=" + SeasonTheme.shade()
                + " effects=" + SeasonTheme.effects());
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JLabel status = new JLabel("Preparing your world");
            JLabel detail = new JLabel("FATE client " + version);
            JProgressBar progress = new JProgressBar(0, 100);
            FateSplashSkin.apply(frame, status, progress, detail);
            frame.setVisible(true);
            // The stand-in has nothing to load, so progress simply runs to 100 % in about 3 s.
            Timer loading = new Timer(30, null);
            loading.addActionListener(event -> {
                progress.setValue(progress.getValue() + 1);
                if (progress.getValue() >= 100) {
                    loading.stop();
                    status.setText("Welcome to FATE");
                    detail.setText("Stand-in client: there is no game server to join.");
                }
            });
            loading.start();
        });
    }
}
