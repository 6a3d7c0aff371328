// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.znet;

public class SteamUtils {
    private static boolean steamMode;

    /** Starts Steam support; the stand-in only reads the switch -Dstandin.steam=true. */
    public static void init() {
        steamMode = Boolean.getBoolean("standin.steam");
    }

    public static boolean isSteamModeEnabled() {
        return steamMode;
    }
}
