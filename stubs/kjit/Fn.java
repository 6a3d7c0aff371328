// Stand-in for the translator's class: only the members the chad agents and the stand-in translator use.
package kjit;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/**
 * The stand-in translator's code, with the interpreter's semantics (KahluaThread.luaMainloop): the
 * constants in order, a function constant called with the arguments and giving its first result.
 * KJit defines a renamed copy per Prototype, so a fault's stack trace names the function. The copy's
 * call has no branch and reads super.proto, so nothing in it names Fn itself but the shared body.
 */
final class Fn extends Compiled {
    Fn(Prototype proto) {
        super(proto);
    }

    @Override
    int call(KahluaThread thread, int base, int nArgs) {
        return body(super.proto, thread, base, nArgs);
    }

    static int body(Prototype p, KahluaThread thread, int base, int nArgs) {
        Coroutine c = thread.currentCoroutine;
        Object[] k = p.constants, out = new Object[k.length], a = new Object[Math.max(nArgs, 4)];
        System.arraycopy(c.objectStack, base + 1, a, 0, nArgs);
        for (int i = 0; i < k.length; i++) {
            out[i] = k[i];
            if (k[i] instanceof JavaFunction f) {
                Res r = new Res();
                out[i] = RT.javaCall(thread, f, r, nArgs, a[0], a[1], a[2], a[3], nArgs > 4 ? a : null) > 0 ? r.values[0] : null;
            } else if (k[i] instanceof LuaClosure) {
                int top = c.getTop();
                c.setTop(top + 1 + nArgs);
                c.objectStack[top] = k[i];
                System.arraycopy(a, 0, c.objectStack, top + 1, nArgs);
                out[i] = thread.call(nArgs) > 0 ? c.objectStack[top] : null;
                c.setTop(top);
            }
        }
        c.setTop(base + k.length);
        System.arraycopy(out, 0, c.objectStack, base, k.length);
        return k.length;
    }
}
