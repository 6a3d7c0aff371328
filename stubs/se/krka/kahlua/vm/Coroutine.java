// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.Arrays;

/** A Lua stack: objectStack[0..top-1] holds values, slots at and above top are null; plus the call frames. */
public class Coroutine {
    public Object[] objectStack = new Object[16];
    private int top;
    private final ArrayList<LuaCallFrame> frames = new ArrayList<>();
    final KahluaThread thread;
    /** Frames added by addStackTrace; printed and cleared by KahluaThread.doStacktraceProper. */
    final StringBuilder stackTrace = new StringBuilder();

    public Coroutine(KahluaThread thread) {
        this.thread = thread;
    }

    public int getTop() {
        return top;
    }

    /** Grows the stack as needed; lowering the top clears the slots above it. */
    public void setTop(int newTop) {
        if (newTop > objectStack.length) {
            objectStack = Arrays.copyOf(objectStack, Math.max(newTop, 2 * objectStack.length));
        } else if (newTop < top) {
            Arrays.fill(objectStack, newTop, top, null);
        }
        top = newTop;
    }

    /** fromLua and insideCoroutine are not used by the stand-in. */
    public LuaCallFrame pushNewCallFrame(LuaClosure closure, JavaFunction javaFunction, int localBase, int returnBase,
                                         int nArguments, boolean fromLua, boolean insideCoroutine) {
        LuaCallFrame f = new LuaCallFrame(this, closure, javaFunction, localBase, returnBase, nArguments);
        frames.add(f);
        return f;
    }

    public void popCallFrame() {
        if (!frames.isEmpty()) frames.remove(frames.size() - 1);
    }

    public LuaCallFrame currentCallFrame() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    public void addStackTrace(LuaCallFrame frame) {
        stackTrace.append("\n\tat ").append(frame);
    }
}
