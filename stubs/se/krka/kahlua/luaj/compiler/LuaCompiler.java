// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.luaj.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.luaj.kahluafork.compiler.LexState;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;

public class LuaCompiler {
    /** Compiles a Lua chunk read from the stream; name is the chunk's name. */
    public static LuaClosure loadis(InputStream in, String name, KahluaTable env) throws IOException {
        Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
        return new LuaClosure(LexState.compile(r.read(), r, name, null));
    }
}
