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
     * real Lua: a LuaClosure's results are its prototype's constants in order, except that a constant
     * that is a function is called (an OP_CALL) with the closure's arguments and gives its first
     * result, or null. A JavaFunction runs in a frame of its own; its results are the values it pushed.
     * Results go to objectStack[base..], and the top is set just above them.
     */
    public int luaMainloop(Object fn, int base, int nArgs) {
        Coroutine c = currentCoroutine;
        LuaCallFrame frame = c.currentCallFrame();
        try {
            Object callable = prepareMetatableCall(fn);
            int n;
            if (callable instanceof LuaClosure) {
                LuaClosure cl = (LuaClosure) callable;
                c.pushNewCallFrame(cl, null, base + 1, base, nArgs, true, false);
                Object[] k = cl.prototype.constants, out = new Object[k.length];
                for (int i = 0; i < k.length; i++) out[i] = constant(k[i], base, nArgs);
                n = out.length;
                c.setTop(base + n);
                System.arraycopy(out, 0, c.objectStack, base, n);
            } else if (callable instanceof JavaFunction) {
                JavaFunction f = (JavaFunction) callable;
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

    /** One constant of a running closure: a function is called with the closure's arguments. */
    private Object constant(Object v, int base, int nArgs) {
        if (!(v instanceof LuaClosure) && !(v instanceof JavaFunction)) return v;
        Coroutine c = currentCoroutine;
        int top = c.getTop();
        c.setTop(top + 1 + nArgs);
        Object[] s = c.objectStack;
        s[top] = v;
        System.arraycopy(s, base + 1, s, top + 1, nArgs);
        Object r = luaMainloop(v, top, nArgs) > 0 ? c.objectStack[top] : null;
        c.setTop(top);
        return r;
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
