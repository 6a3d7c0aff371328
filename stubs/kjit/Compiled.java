// Stand-in for the translator's class: only the members the chad agents and the stand-in translator use.
package kjit;

import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.Prototype;

/** The translated code of one Prototype. */
public abstract class Compiled {
    public final Prototype proto;

    protected Compiled(Prototype proto) {
        this.proto = proto;
    }

    /** Runs the function with its arguments at objectStack[base+1..]; results go to base.., top above them. */
    abstract int call(KahluaThread thread, int base, int nArgs);
}
