// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.skinnedmodel.advancedanimation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AnimNode {
    public String source;

    /** Reads the node file; null when it cannot be read. */
    public static AnimNode Parse(String path) {
        AnimNode node = new AnimNode();
        try {
            node.source = Files.readString(Path.of(path));
        } catch (IOException e) {
            return null;
        }
        return node;
    }
}
