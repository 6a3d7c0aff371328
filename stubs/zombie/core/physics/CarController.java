// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.physics;

import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

public class CarController {
    /** Stock scans the stand-in game prints. */
    public static int scans;

    public boolean isEnable;
    public float engineForce;
    final BaseVehicle vehicle;

    public CarController(BaseVehicle vehicle) { this.vehicle = vehicle; }

    public void checkShouldBeActive() {
        isEnable = vehicle.getDriver() != null || isPlayerDrivenVehicleNearby();
    }

    private boolean isPlayerDrivenVehicleNearby() {
        scans++;
        IsoCell c = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
        if (c == null) return false;
        for (BaseVehicle v : c.getVehicles()) if (v.getDriver() != null) return true;
        return false;
    }
}
