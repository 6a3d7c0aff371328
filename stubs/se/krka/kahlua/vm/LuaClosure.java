// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

public class LuaClosure {
    public Prototype prototype;

    public LuaClosure(Prototype prototype) {
        this.prototype = prototype;
    }

    @Override
    public String toString() {
        return "function " + prototype.name;
    }
}
