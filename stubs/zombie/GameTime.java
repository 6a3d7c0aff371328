// Stand-in for the game's class: only the members the chad agents use.
package zombie;

public class GameTime {
    public static GameTime instance = new GameTime();

    /** Frame time for physics, set by the game loop; reading it changes nothing. */
    public float physicsSeconds = 0.016f;

    public float getPhysicsSecondsSinceLastUpdate() { return physicsSeconds; }
}
