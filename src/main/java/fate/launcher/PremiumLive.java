/*
 * Starts the launcher, first defaulting fate.launcher.storage to a CLIENT_STATE folder beside this
 * code's location when unset.
 */
package fate.launcher;

import java.nio.file.Path;

public final class PremiumLive {
	public static void main(String[] args) throws Exception { if (System.getProperty("fate.launcher.storage") == null) System.setProperty("fate.launcher.storage", Path.of(PremiumLive.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("CLIENT_STATE").toString()); Launcher.main(args); }
}
