package chad.kjit;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;

/**
 * OP_CALL's JavaFunction target for a compiled closure: starts the
 * compiled function from the live LuaCallFrame through the backend and
 * prints as the LuaClosure it stands in for.
 *
 * A throw out of the compiled body unwinds the frames left above the
 * calling frame into the coroutine's stack trace, pops the calling
 * frame, is reported through Rt.fault and rethrown unchanged.
 */
public final class OpWrapper implements JavaFunction {
    final Rt.State s;
    final LuaClosure cl;
    final Object h; // the backend's prepared object

    OpWrapper(Rt.State s, LuaClosure cl, Object h) {
        this.s = s;
        this.cl = cl;
        this.h = h;
    }

    @Override
    public int call(LuaCallFrame frame, int nArgs) {
        try {
            return Rt.backend.callFromFrame(h, frame.getThread(), cl, frame, nArgs);
        } catch (Throwable t) {
            Coroutine coro = frame.coroutine;
            LuaCallFrame cur = coro.currentCallFrame();
            // If frame is not on the coroutine's stack, this pops every frame before stopping at
            // null.
            while (cur != null && cur != frame) { // frames the body left above ours go into the stack trace
                coro.addStackTrace(cur);
                coro.popCallFrame();
                cur = coro.currentCallFrame();
            }
            if (cur == frame) coro.popCallFrame(); // then our own frame
            // A failure inside consumeLogged is dropped, so the original throwable is still the
            // one reported and rethrown.
            try {
                if (Rt.backend.consumeLogged(t)) { // the backend already logged it
                    Rt.suppress = t;
                }
            }
            catch (Throwable ignored) {}
            Rt.fault(t, s);
            throw Rt.sneaky(t);
        }
    }

    @Override
    public String toString() {
        return cl.toString();
    }
}
