// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

public interface JavaFunction {
    /** Arguments are callFrame.get(0..nArguments-1); results are pushed; returns their count. */
    int call(LuaCallFrame callFrame, int nArguments);
}
