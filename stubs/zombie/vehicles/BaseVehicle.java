// Stand-in for the game's class: only the members the chad agents use.
package zombie.vehicles;

import java.util.ArrayList;
import org.joml.Vector3f;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.physics.CarController;
import zombie.core.physics.Transform;
import zombie.iso.IsoGridSquare;

/**
 * Holds vehicle state in plain public fields and counts calls in two static counters: update only
 * increments updates, and isVisibleTo increments losChecks and reports whether the player in that
 * slot exists and is within 40 tiles (squared distance under 1600).
 */
public class BaseVehicle {
    public enum Authorization { Server, Local, Remote }

    public static class VehicleImpulse {
        public boolean enable;
    }

    /** Stock counters the stand-in game prints. */
    public static int updates, losChecks;

    public short vehicleId = -1;
    public float x, y;
    public boolean isStatic, isActive, atRest;
    public long physicActiveCheck = -1, constraintChangedTime = -1;
    public float timeSinceLastAuth;
    public Authorization netPlayerAuthorization = Authorization.Server;
    public Vector3f jniLinearVelocity = new Vector3f();
    public Transform jniTransform = new Transform();
    public int vehicleTowingId = -1, vehicleTowedById = -1;
    public BaseVehicle vehicleTowing, vehicleTowedBy;
    public boolean attachingTrailer, sirening, alarmed, previouslyEntered;
    public Object script;
    public IsoGridSquare square;
    private CarController physics = new CarController(this);
    private ArrayList<VehicleImpulse> impulsesFromHitObjects = new ArrayList<>();
    private VehicleImpulse impulseFromServer = new VehicleImpulse();
    private IsoGameCharacter driver;

    public CarController getController() { return physics; }
    public IsoGameCharacter getDriver() { return driver; }
    public BaseVehicle getVehicleTowing() { return vehicleTowing; }
    public BaseVehicle getVehicleTowedBy() { return vehicleTowedBy; }
    public boolean isAttachingTrailer() { return attachingTrailer; }
    public Object getScript() { return script; }
    public boolean isSirening() { return sirening; }
    public boolean isAlarmed() { return alarmed; }
    public boolean isPreviouslyEntered() { return previouslyEntered; }
    public IsoGridSquare getSquare() { return square; }

    public float DistToSquared(IsoGameCharacter c) {
        float dx = c.getX() - x, dy = c.getY() - y;
        return dx * dx + dy * dy;
    }

    public boolean isAtRest() {
        if (physics == null) return true;
        return atRest;
    }

    public void update() {
        updates++;
    }

    public void setDriver(IsoGameCharacter c) {
        driver = c;
    }

    public boolean isVisibleTo(int playerIndex) {
        return couldSeeIntersectedSquare(playerIndex);
    }

    /** The costly line-of-sight walk: a present player within 40 tiles sees the vehicle. */
    private boolean couldSeeIntersectedSquare(int playerIndex) {
        losChecks++;
        IsoPlayer p = IsoPlayer.players[playerIndex];
        return p != null && DistToSquared(p) < 1600f;
    }
}
