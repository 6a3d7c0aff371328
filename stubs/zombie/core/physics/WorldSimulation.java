// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.physics;

import java.util.HashMap;
import zombie.GameTime;

public class WorldSimulation {
    public static WorldSimulation instance = new WorldSimulation();
    /** Fixed 0.01 s physics steps taken so far. */
    public static int steps;

    public HashMap<Integer, Object> physicsObjectMap = new HashMap<>();
    public float localTime;

    public void updatePhysic() {
        localTime += GameTime.instance.getPhysicsSecondsSinceLastUpdate();
        while (localTime >= 0.01f) {
            localTime -= 0.01f;
            steps++;
        }
    }
}
