// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso;

import java.util.ArrayList;
import zombie.vehicles.BaseVehicle;

public class IsoCell {
    public IsoChunkMap[] chunkMap = new IsoChunkMap[1];
    private final ArrayList<BaseVehicle> vehicles = new ArrayList<>();

    public ArrayList<BaseVehicle> getVehicles() { return vehicles; }
}
