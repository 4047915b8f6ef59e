package fate.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ReleaseTest {
    private static final String PAYLOAD = "format=1\nchannel=stable\nversion=1.1.0\nsha256=" + "ab".repeat(32)
            + "\nsize=4096\npath=releases/1.1.0/client.jar\nsequence=2\nminimumLauncher=1\njavaMajor=11\n";

    /** Signs a payload with the stand-in publisher key, as stubs/publish does. */
    private static String envelope(String payload) throws Exception {
        String pem = Files.readString(Path.of("stubs", "release-signing-key.pem"));
        String key = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END")).replaceAll("\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        return "payload=" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\nsignature=" + Base64.getEncoder().encodeToString(signer.sign()) + "\n";
    }

    private static Release read(String envelope) throws Exception {
        return Release.read(envelope.getBytes(StandardCharsets.UTF_8));
    }

    private static String message(String payload) {
        return assertThrows(IOException.class, () -> read(envelope(payload))).getMessage();
    }

    @Test
    void onlyTheSignedPayloadIsTrusted() throws Exception {
        String good = envelope(PAYLOAD);
        assertEquals("1.1.0", read(good).version);
        String[] lines = good.split("\n");
        String otherPayload = "payload=" + Base64.getEncoder().encodeToString(PAYLOAD.replace("1.1.0", "1.1.1").getBytes(StandardCharsets.UTF_8));
        assertThrows(GeneralSecurityException.class, () -> read(otherPayload + "\n" + lines[1]));
        byte[] signature = Base64.getDecoder().decode(lines[1].substring(10));
        signature[7] ^= 1;
        String flipped = lines[0] + "\nsignature=" + Base64.getEncoder().encodeToString(signature);
        assertThrows(GeneralSecurityException.class, () -> read(flipped));
        assertEquals("Invalid signed envelope", assertThrows(IOException.class, () -> read(good + "note=x\n")).getMessage());
        assertEquals("Release metadata too large", assertThrows(IOException.class, () -> read(good + "#" + "x".repeat(65_536))).getMessage());
    }

    @Test
    void signedMetadataIsCheckedFieldByField() {
        assertEquals("Unsupported release channel", message(PAYLOAD.replace("stable", "beta")));
        assertTrue(assertThrows(Release.NewLauncherRequired.class, () -> read(envelope(PAYLOAD.replace("minimumLauncher=1", "minimumLauncher=2"))))
                .getMessage().startsWith("A newer launcher is required"));
        assertEquals("Invalid release number", message(PAYLOAD.replace("sequence=2", "sequence=two")));
        assertEquals("Missing release field sha256", message(PAYLOAD.replace("sha256=", "hash=")));
        assertEquals("Invalid release metadata", message(PAYLOAD.replace("size=4096", "size=1023")));
        assertEquals("Invalid release metadata", message(PAYLOAD.replace("sequence=2", "sequence=0")));
        assertEquals("Invalid client path or Java version", message(PAYLOAD.replace("releases/1.1.0/", "downloads/1.1.0/")));
        assertEquals("Invalid client path or Java version", message(PAYLOAD.replace("javaMajor=11", "javaMajor=17")));
    }

    @Test
    void publishedReleasesWithOneSequenceMustAgree() throws Exception {
        Release installed = read(envelope(PAYLOAD));
        assertEquals(0, Launcher.comparePublished(installed, read(envelope(PAYLOAD))));
        assertTrue(Launcher.comparePublished(installed, read(envelope(PAYLOAD.replace("sequence=2", "sequence=1")))) < 0);
        assertTrue(Launcher.comparePublished(installed, read(envelope(PAYLOAD.replace("sequence=2", "sequence=3")))) > 0);
        Release conflicting = read(envelope(PAYLOAD.replace("ab".repeat(32), "cd".repeat(32))));
        assertEquals("Release sequence conflict",
                assertThrows(IOException.class, () -> Launcher.comparePublished(installed, conflicting)).getMessage());
    }
}
