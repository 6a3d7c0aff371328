// Stand-in for the game's class: only the members the chad agents use.
package zombie.core;

public class Core {
    public static boolean debug;

    private static Core instance = new Core();

    private final String version = "1.0";
    private final int build = 1;

    public static Core getInstance() {
        return instance;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionNumber() {
        return version;
    }

    public String getGameAndBuildVersion() {
        return version + "." + build;
    }

    /** Restarts the Lua state; the language objects are made anew. */
    public void ResetLua(String mode, String reason) {
        Translator.language = new Language(Translator.language.name());
    }
}
