package chad.physgate;

import java.io.File;

/**
 * Settings read from system properties at class load, and the kill switch
 * ({@code -Dchad.physgate=off} or the off file).
 */
public final class Config {
    public static volatile boolean offProperty;

    private Config() {
    }

    /** Heartbeat steps per second while idle; 0 disables. */
    public static int idleHz = 10;

    /** Counts every non-static vehicle with a controller as needing simulation. */
    public static boolean strictStatic;

    /** Toggles at runtime without a restart. */
    public static File offFile;

    /** Rewritten with the latest report line. */
    public static File statusFile;

    static {
        read();
    }

    public static void read() {
        // Only "off", in any case, turns the gate off. Any other value leaves it on.
        offProperty = "off".equalsIgnoreCase(System.getProperty("chad.physgate"));
        try {
            // A negative rate clamps to 0, which turns the heartbeat off. A non-numeric value
            // falls back to 10.
            idleHz = Math.max(0, Integer.parseInt(System.getProperty("chad.physgate.idleHz", "10")));
        } catch (NumberFormatException e) {
            idleHz = 10;
        }
        // True only when the property is "true", ignoring case.
        strictStatic = Boolean.getBoolean("chad.physgate.strictStatic");
        offFile = new File(System.getProperty("user.home"), "Zomboid/chad-physgate.off");
        statusFile = new File(System.getProperty("user.home"), "Zomboid/chad-physgate-status.txt");
    }

    /**
     * The property is checked before the file. A failed file check counts as not off.
     */
    public static boolean killSwitch() {
        if (offProperty) return true;
        try {
            return offFile.exists();
        } catch (Throwable t) {
            return false;
        }
    }
}
