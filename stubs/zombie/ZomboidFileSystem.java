// Stand-in for the game's class: only the members the chad agents use.
package zombie;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zombie.gameStates.ChooseGameInfo;
import zombie.iso.IsoWorld;

public class ZomboidFileSystem {
    public static ZomboidFileSystem instance = new ZomboidFileSystem();

    private final ArrayList<String> modIDs = new ArrayList<>();

    /** The game's cache dir, ~/Zomboid. */
    public String getCacheDir() {
        return new File(System.getProperty("user.home"), "Zomboid").getPath();
    }

    /** A base-game media file: media/ under the game's working dir. */
    public String getMediaPath(String path) {
        return new File(new File(System.getProperty("user.dir"), "media"), path).getPath();
    }

    /** The active mods, in load order. */
    public List<String> getModIDs() {
        return modIDs;
    }

    /** Activates the mod ~/Zomboid/mods/<id>, if present. */
    public void loadMod(String id) {
        if (ChooseGameInfo.getAvailableModDetails(id) != null && !modIDs.contains(id)) {
            modIDs.add(id);
        }
    }

    /** Loads every texture pack of the active mods (media/texturepacks/*.pack). */
    public void loadModPackFiles() throws IOException {
        for (String id : modIDs) {
            for (File f : modFiles(id, "media/texturepacks", ".pack")) {
                GameWindow.LoadTexturePack(f.getName().replace(".pack", ""), 0, id);
            }
        }
    }

    /** Reads the tile definitions of the active mods (media/*.tiles); a line name=value adds a tile property value. */
    public void loadModTileDefs() throws IOException {
        for (String id : modIDs) {
            for (File f : modFiles(id, "media", ".tiles")) {
                for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq <= 0) continue;
                    String value = line.substring(eq + 1).trim();
                    ArrayList<String> values = IsoWorld.PropertyValueMap.computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<>());
                    if (!values.contains(value)) values.add(value);
                }
            }
        }
    }

    private File[] modFiles(String id, String dir, String suffix) {
        File[] files = new File(ChooseGameInfo.getAvailableModDetails(id).getCommonDir(), dir)
                .listFiles((d, n) -> n.endsWith(suffix));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
