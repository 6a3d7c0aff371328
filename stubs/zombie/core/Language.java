// Stand-in for the game's class: only the members the chad agents use.
package zombie.core;

public class Language {
    private final String name;

    public Language(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
