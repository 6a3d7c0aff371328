// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.physics;

import org.joml.Vector3f;

public class Transform {
    public Vector3f origin = new Vector3f();
}
