// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

/** One call on a Coroutine: its arguments start at localBase, its results go to returnBase. */
public class LuaCallFrame {
    public final Coroutine coroutine;
    public final LuaClosure closure;
    public final JavaFunction javaFunction;
    public final int localBase, returnBase, nArguments;

    LuaCallFrame(Coroutine coroutine, LuaClosure closure, JavaFunction javaFunction, int localBase, int returnBase, int nArguments) {
        this.coroutine = coroutine;
        this.closure = closure;
        this.javaFunction = javaFunction;
        this.localBase = localBase;
        this.returnBase = returnBase;
        this.nArguments = nArguments;
    }

    public KahluaThread getThread() {
        return coroutine.thread;
    }

    public Object get(int index) {
        return coroutine.objectStack[localBase + index];
    }

    /** Pushes one value above the top; returns 1, the number of values pushed. */
    public int push(Object value) {
        int top = coroutine.getTop();
        coroutine.setTop(top + 1);
        coroutine.objectStack[top] = value;
        return 1;
    }

    @Override
    public String toString() {
        return closure != null ? closure + " (" + closure.prototype.filename + ")" : "java " + javaFunction;
    }
}
