// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.integration;

import java.util.Arrays;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.KahluaThread;

public class LuaCaller {
    /** Calls fn with args on thread; returns its results, or null after a Lua error (the thread logged it). */
    public Object[] pcall(KahluaThread thread, Object fn, Object... args) {
        Coroutine c = thread.currentCoroutine;
        int top = c.getTop();
        c.setTop(top + 1 + args.length);
        c.objectStack[top] = fn;
        System.arraycopy(args, 0, c.objectStack, top + 1, args.length);
        try {
            int n = thread.call(args.length);
            return Arrays.copyOfRange(c.objectStack, top, top + n);
        } catch (RuntimeException e) {
            return null;
        } finally {
            c.setTop(top);
        }
    }
}
