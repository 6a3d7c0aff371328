// Stand-in for the game's class: only the members the chad agents use.
package zombie;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import zombie.asset.FileTask_LoadPackImage;
import zombie.core.textures.TextureIDAssetManager;
import zombie.gameStates.ChooseGameInfo;

public class GameWindow {
    /**
     * Loads media/texturepacks/<name>.pack of the mod (or of the base game when modId is null): the
     * stand-in's pack lists its pages, image files beside it, one a line; each is decoded on the loader threads.
     */
    public static void LoadTexturePack(String name, int flags, String modId) throws IOException {
        String root = modId == null ? System.getProperty("user.dir")
                : ChooseGameInfo.getAvailableModDetails(modId).getCommonDir();
        Path pack = Path.of(root, "media", "texturepacks", name + ".pack");
        if (Files.exists(pack)) {
            for (String page : Files.readAllLines(pack)) {
                TextureIDAssetManager.instance.addFileTask(new FileTask_LoadPackImage(name, page, pack.resolveSibling(page).toFile()));
            }
        }
    }
}
