// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

import zombie.core.logger.ExceptionLogger;

public class KahluaThread {
    public Coroutine currentCoroutine = new Coroutine(this);
    /** The last error logged, so an error is logged once on its way out of nested calls. */
    private RuntimeException reported;

    /** Calls the function at objectStack[top-nArgs-1] with the nArgs values above it; its results replace them. */
    public int call(int nArgs) {
        int base = currentCoroutine.getTop() - nArgs - 1;
        return luaMainloop(currentCoroutine.objectStack[base], base, nArgs);
    }

    /**
     * The stand-in interpreter, with fn at objectStack[base] and its arguments above it. There is no
     * real Lua: a LuaClosure runs its own code at once, and its results are its prototype's constants in
     * order, except that a constant that is a function is called (an OP_CALL, the only one, through
     * prepareMetatableCall) with the closure's arguments and gives its first result, or null. A
     * JavaFunction runs in a frame of its own; its results are the values it pushed.
     * Results go to objectStack[base..], and the top is set just above them.
     */
    public int luaMainloop(Object fn, int base, int nArgs) {
        Coroutine c = currentCoroutine;
        LuaCallFrame frame = c.currentCallFrame();
        try {
            int n;
            if (fn instanceof LuaClosure) {
                LuaClosure cl = (LuaClosure) fn;
                c.pushNewCallFrame(cl, null, base + 1, base, nArgs, true, false);
                Object[] k = cl.prototype.constants, out = new Object[k.length];
                for (int i = 0; i < k.length; i++) {
                    Object v = k[i];
                    out[i] = v;
                    if (!(v instanceof LuaClosure) && !(v instanceof JavaFunction)) continue;
                    int top = c.getTop(); // OP_CALL: v and the closure's arguments above the top
                    c.setTop(top + 1 + nArgs);
                    c.objectStack[top] = v;
                    System.arraycopy(c.objectStack, base + 1, c.objectStack, top + 1, nArgs);
                    Object callable = prepareMetatableCall(v);
                    if (!(callable instanceof LuaClosure) && !(callable instanceof JavaFunction)) throw new RuntimeException("attempt to call " + v);
                    out[i] = luaMainloop(callable, top, nArgs) > 0 ? c.objectStack[top] : null;
                    c.setTop(top);
                }
                n = out.length;
                c.setTop(base + n);
                System.arraycopy(out, 0, c.objectStack, base, n);
            } else if (fn instanceof JavaFunction) {
                JavaFunction f = (JavaFunction) fn;
                n = f.call(c.pushNewCallFrame(null, f, base + 1, base, nArgs, true, false), nArgs);
                System.arraycopy(c.objectStack, c.getTop() - n, c.objectStack, base, n);
                c.setTop(base + n);
            } else {
                throw new RuntimeException("attempt to call " + fn);
            }
            c.popCallFrame();
            return n;
        } catch (RuntimeException e) {
            boolean fresh = e != reported;
            reported = e;
            for (LuaCallFrame f; (f = c.currentCallFrame()) != null && f != frame; c.popCallFrame()) {
                if (fresh) c.addStackTrace(f);
            }
            if (fresh) {
                ExceptionLogger.logException(e);
                debugException(e);
                doStacktraceProper(frame);
            }
            c.setTop(base);
            throw e;
        }
    }

    /** No metatables in the stand-in: only functions are callable. */
    public Object prepareMetatableCall(Object o) {
        return o instanceof LuaClosure || o instanceof JavaFunction ? o : null;
    }

    public void debugException(RuntimeException e) {
        System.out.println("host: debugException " + e);
    }

    /** Prints the frames added to the stack trace, then the calling frame, and clears the trace. */
    public void doStacktraceProper(LuaCallFrame frame) {
        StringBuilder t = currentCoroutine.stackTrace;
        System.out.println("host: stack trace" + t + "\n\tat " + (frame == null ? "(top level)" : frame));
        t.setLength(0);
    }
}
