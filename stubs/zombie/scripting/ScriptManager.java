// Stand-in for the game's class: only the members the chad agents use.
package zombie.scripting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zombie.ZomboidFileSystem;
import zombie.gameStates.ChooseGameInfo;
import zombie.scripting.entity.GameEntityScript;

public class ScriptManager {
    public static ScriptManager instance = new ScriptManager();

    private static String currentLoadFileMod;
    private static String currentLoadFileAbsPath;

    private final ArrayList<GameEntityScript> entities = new ArrayList<>();

    public static String getCurrentLoadFileMod() {
        return currentLoadFileMod;
    }

    public static String getCurrentLoadFileAbsPath() {
        return currentLoadFileAbsPath;
    }

    public List<GameEntityScript> getAllGameEntities() {
        return entities;
    }

    /** Loads media/scripts/*.txt of each active mod, naming the file (mod, absolute path) before LoadFile reads it. */
    public void Load() throws IOException {
        for (String id : ZomboidFileSystem.instance.getModIDs()) {
            File[] files = new File(ChooseGameInfo.getAvailableModDetails(id).getCommonDir(), "media/scripts")
                    .listFiles((d, n) -> n.endsWith(".txt"));
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                currentLoadFileMod = id;
                currentLoadFileAbsPath = f.getAbsolutePath();
                LoadFile(id, "media/scripts/" + f.getName(), false);
            }
        }
    }

    /**
     * Reads a script file, relative to the mod's folder (or the game's working dir when mod is
     * null); each line "entity <name>" registers a game entity. A missing file is skipped unless
     * required.
     */
    public void LoadFile(String mod, String fileName, boolean required) throws IOException {
        File f = new File(mod == null ? System.getProperty("user.dir")
                : ChooseGameInfo.getAvailableModDetails(mod).getCommonDir(), fileName);
        if (!f.exists() && !required) return;
        for (String line : Files.readAllLines(f.toPath())) {
            line = line.trim();
            if (line.startsWith("entity ")) {
                entities.add(new GameEntityScript(line.substring(7).trim()));
            }
        }
    }

    /** Runs after the tile definitions are loaded; the stand-in has nothing to link. */
    public void PostTileDefinitions() {
    }
}
