// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();
    public static HashMap<String, ArrayList<String>> PropertyValueMap = new HashMap<>();

    public final List<String> tileImages = new ArrayList<>();
    public IsoCell currentCell;
    public int frameNo;

    public int getFrameNo() { return frameNo; }
}
