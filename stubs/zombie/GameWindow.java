// Stand-in for the game's class: only the members the chad agents use.
package zombie;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import zombie.gameStates.ChooseGameInfo;

public class GameWindow {
    /** Reads media/texturepacks/<name>.pack of the mod (or of the base game when modId is null). */
    public static void LoadTexturePack(String name, int flags, String modId) throws IOException {
        String root = modId == null ? System.getProperty("user.dir")
                : ChooseGameInfo.getAvailableModDetails(modId).getCommonDir();
        Path pack = Path.of(root, "media", "texturepacks", name + ".pack");
        if (Files.exists(pack)) {
            Files.readAllBytes(pack);
        }
    }
}
