// Stand-in for the game's class: only the members the chad agents use.
package zombie.gameStates;

import java.io.File;

public class ChooseGameInfo {
    /** The mod in ~/Zomboid/mods/<id>, or null when there is none. */
    public static Mod getAvailableModDetails(String id) {
        File dir = new File(System.getProperty("user.home"), "Zomboid" + File.separator + "mods" + File.separator + id);
        return dir.isDirectory() ? new Mod(dir.getPath()) : null;
    }

    /** A mod folder; its media/ sits right in it, so there is no version folder. */
    public static class Mod {
        private final String dir;

        public Mod(String dir) {
            this.dir = dir;
        }

        public String getCommonDir() {
            return dir;
        }

        public String getVersionDir() {
            return null;
        }
    }
}
