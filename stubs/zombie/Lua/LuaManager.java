// Stand-in for the game's class: only the members the chad agents use.
package zombie.Lua;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.luaj.kahluafork.compiler.FuncState;
import org.luaj.kahluafork.compiler.LexState;
import pzopt.LuaPrecompiler;
import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

public class LuaManager {
    public static KahluaTable env;
    public static KahluaThread thread;

    /**
     * Loads a Lua file, from pzopt's precompile cache when it has it, else through the compiler, and runs
     * its chunk on thread. rewrite is not used by the stand-in.
     */
    public static LuaClosure RunLua(String filename, boolean rewrite) {
        try {
            String src = Files.readString(Path.of(filename));
            FuncState.currentFile = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
            FuncState.currentfullFile = filename;
            Object p = LuaPrecompiler.lookup(filename, src);
            if (p == null) {
                StringReader r = new StringReader(src);
                p = LexState.compile(r.read(), r, FuncState.currentFile, null);
            }
            LuaClosure cl = new LuaClosure((Prototype) p);
            Coroutine c = thread.currentCoroutine;
            int top = c.getTop();
            c.setTop(top + 1);
            c.objectStack[top] = cl;
            try {
                thread.call(0);
            } finally {
                c.setTop(top);
            }
            return cl;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
