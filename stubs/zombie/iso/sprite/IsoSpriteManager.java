// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso.sprite;

import java.util.HashMap;
import java.util.Map;

import gnu.trove.map.hash.TIntObjectHashMap;

public class IsoSpriteManager {
    public static IsoSpriteManager instance = new IsoSpriteManager();

    public final Map<String, IsoSprite> namedMap = new HashMap<>();
    public final TIntObjectHashMap<IsoSprite> intMap = new TIntObjectHashMap<>();
}
