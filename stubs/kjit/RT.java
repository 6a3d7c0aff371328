// Stand-in for the translator's class: only the members the chad agents and the stand-in translator use.
package kjit;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;

public final class RT {
    /**
     * A Java call from compiled code, made as the interpreter makes it: the function and its arguments
     * above the top, a call frame of its own. The arguments are p0..p3, or all of them in rest when the
     * caller packed them (more than four). The results are copied into res; returns their count.
     */
    public static int javaCall(KahluaThread thread, JavaFunction f, Res res, int nArgs,
                               Object p0, Object p1, Object p2, Object p3, Object[] rest) {
        Coroutine c = thread.currentCoroutine;
        int base = c.getTop();
        c.setTop(base + 1 + nArgs);
        Object[] s = c.objectStack;
        s[base] = f;
        System.arraycopy(rest != null ? rest : new Object[] {p0, p1, p2, p3}, 0, s, base + 1, nArgs);
        int n = f.call(c.pushNewCallFrame(null, f, base + 1, base, nArgs, false, false), nArgs);
        System.arraycopy(c.objectStack, c.getTop() - n, res.cap(n), 0, n);
        c.popCallFrame();
        c.setTop(base);
        return n;
    }
}
