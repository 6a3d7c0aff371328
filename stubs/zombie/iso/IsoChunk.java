// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso;

import java.util.ArrayList;
import zombie.vehicles.BaseVehicle;

public class IsoChunk {
    public ArrayList<BaseVehicle> vehicles = new ArrayList<>();
}
