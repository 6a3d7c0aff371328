// Stand-in for the game's class: only the members the chad agents use.
package zombie.scripting.entity;

public class GameEntityScript {
    private final String name;

    public GameEntityScript(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
