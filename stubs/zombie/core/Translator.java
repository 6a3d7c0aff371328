// Stand-in for the game's class: only the members the chad agents use.
package zombie.core;

public class Translator {
    static Language language = new Language("EN");

    public static Language getLanguage() {
        return language;
    }
}
