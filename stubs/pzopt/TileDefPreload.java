// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import zombie.ZomboidFileSystem;
import zombie.core.Language;
import zombie.core.TilePropertyAliasMap;
import zombie.core.Translator;
import zombie.gameStates.ChooseGameInfo;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;

/**
 * Loads the tile definitions at boot on a thread, so that a later session start (install) can
 * use them instead of loading them again.
 */
public class TileDefPreload {
    static Thread thread;
    static boolean used;
    /** The mod list and language the preload was made for. */
    static List<String> mods;
    static Language language;
    /** The preloaded tile-definition files not bound yet, and how many were bound. */
    static Object toBind;
    static int bound;

    public static boolean enabled() {
        return !GameClient.client && Config.TILE_DEF_PRELOAD && Overrides.enabled();
    }

    /** At boot: starts the preload thread on a copy of the property values. */
    public static void start() {
        if (!enabled()) return;
        mods = new ArrayList<>(ZomboidFileSystem.instance.getModIDs());
        language = Translator.getLanguage();
        HashMap<String, ArrayList<String>> values = new HashMap<>(IsoWorld.PropertyValueMap);
        thread = new Thread(() -> {
            List<String> files = new ArrayList<>();
            resolveModTileDefs(files, new ArrayList<>());
            toBind = files;
            TilePropertyAliasMap.instance.Generate(values);
        }, "TileDefPreload");
        thread.start();
    }

    /**
     * At a session start: uses the preload when enabled and made for the same mods and language;
     * otherwise loads as stock (alias map from the property values, which are then cleared).
     */
    public static boolean install(Object a, Object b) throws InterruptedException {
        used = enabled() && thread != null && mods.equals(ZomboidFileSystem.instance.getModIDs())
                && language == Translator.getLanguage();
        if (used) {
            thread.join();
            if (toBind != null) bound += ((List<?>) toBind).size();
            toBind = null;
        } else {
            TilePropertyAliasMap.instance.Generate(IsoWorld.PropertyValueMap);
            IsoWorld.PropertyValueMap.clear();
        }
        return used;
    }

    /** The active mods' tile definitions (media/*.tiles, by name), numbered from 100. */
    static void resolveModTileDefs(List<String> names, List<Integer> numbers) {
        int n = 100;
        for (String id : ZomboidFileSystem.instance.getModIDs()) {
            ChooseGameInfo.Mod mod = ChooseGameInfo.getAvailableModDetails(id);
            File[] files = mod == null ? null : new File(mod.getCommonDir(), "media").listFiles((d, f) -> f.endsWith(".tiles"));
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                names.add(f.getPath());
                numbers.add(n++);
            }
        }
    }
}
