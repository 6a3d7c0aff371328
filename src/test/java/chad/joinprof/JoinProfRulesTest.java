/*
 * Tests the profiler's rules without a game. PathMapper chooses a mod for a file path, Recorder
 * nests begin/end frames on one thread and collects them as Report rows, and the Hooks precompile
 * diagnostics feed the markdown report. Each test calls Recorder.resetForTest on a temporary
 * directory, and the diagnostics test also uses Hooks.resetDiagnostics.
 */
package chad.joinprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

class JoinProfRulesTest {
    @TempDir
    Path dir;

    @Test
    void modIdComesFromTheFirstModInfoWithAnIdElseTheFolderName() {
        Map<String, String> info = Map.of(
                "/g/mods/A/42/mod.info", "id=A42", "/g/mods/A/mod.info", "id=Aroot",
                "/g/mods/B/mod.info", "name=B\n  id = Broot  \n",
                "C:/g/Mods/C/common/mod.info", "id=Ccommon", "mods/D/42/mod.info", "id=D42",
                "/g/mods/E/41.78/mod.info", "id=\nname=Wrong", "/g/mods/E/mod.info", "id=Eroot",
                "/g/mods/F/mod.info", "id=  \nname=Wrong");
        // mod.info text is looked up by path in the map, so any path absent from it reads as null.
        PathMapper pm = new PathMapper(info::get);
        // A versioned subfolder's mod.info wins over the root one; B has no 42 folder, so its
        // trimmed root id is used.
        assertEquals("A42", pm.modOf("/g/mods/A/42/media/a.lua", null));
        assertEquals("Broot", pm.modOf("/g/mods/B/42/media/a.lua", null));
        // Backslashes and the capitalised Mods folder still match, and C falls back to its common
        // folder.
        assertEquals("Ccommon", pm.modOf("C:\\g\\Mods\\C\\media\\a.lua", null));
        assertEquals("D42", pm.modOf("mods/D/media/a.lua", null));
        assertEquals("Eroot", pm.modOf("/g/mods/E/41.78/media/a.lua", null)); // an empty id line is no id
        assertEquals("F", pm.modOf("/g/mods/F/media/a.lua", null));
        // A mod folder wins over the hint; media paths and game-install paths count as base game;
        // any other path takes the hint, and an empty hint gives OTHER.
        assertEquals("G", pm.modOf("/g/mods/G/media/a.lua", "hint"));
        assertEquals(PathMapper.BASE, pm.modOf("media/lua/a.lua", "hint"));
        assertEquals(PathMapper.BASE, pm.modOf("C:\\Steam\\steamapps\\common\\ProjectZomboid\\x.lua", null));
        assertEquals("hint", pm.modOf("/srv/pz/x.lua", "hint"));
        assertEquals(PathMapper.OTHER, pm.modOf("/srv/pz/x.lua", ""));
    }

    @Test
    void framesNestAggregateAndUnwindOnOneThread() throws Exception {
        Recorder.resetForTest(dir);
        int outer = Recorder.begin("lua", "/g/mods/A/a.lua", null, "");
        int inner = Recorder.begin("script", "/g/mods/A/s.txt", null, "");
        Thread.sleep(20);
        Recorder.end(inner);
        Prototype p = new Prototype();
        p.filename = "/g/mods/A/h.lua";
        p.lines = new int[] {12};
        p.name = "onTick";
        LuaClosure handler = new LuaClosure(p);
        // Three event frames for one handler merge into a single row with 3 calls; a handler that
        // is not a closure gets token 0.
        for (int i = 0; i < 3; i++) Recorder.end(Hooks.event(handler, "OnTick"));
        assertEquals(0, Hooks.event("not a closure", "OnTick"));
        Thread.sleep(10);
        Recorder.end(outer);
        int lost = Recorder.begin("lua", "/g/mods/A/b.lua", null, "");
        Recorder.begin("lua", "/g/mods/A/never-ended.lua", null, "");
        // Ending b.lua also ends the frame above it, so never-ended.lua gets no row and the next
        // begin gets token 1; c.lua, never ended, is not collected either.
        Recorder.end(lost); // unwinds the frame above it
        Recorder.end(5); // a token past the depth is ignored
        assertEquals(1, Recorder.begin("lua", "/g/mods/A/c.lua", null, ""));

        List<Report.Row> rows = Recorder.collect(new PathMapper(path -> "id=ModA"));
        assertEquals(4, rows.size());
        Report.Row o = rows.get(0), s = rows.get(1), e = rows.get(2);
        assertEquals("/g/mods/A/s.txt", s.path);
        assertEquals(s.self, s.incl, 1e-9);
        // The outer row's self time is its inclusive time minus both children's inclusive times,
        // and the script row has no children, so its self equals its inclusive time.
        assertEquals(o.incl - s.incl - e.incl, o.self, 1e-6);
        assertTrue(o.self >= 10 && s.self >= 20, o.self + " " + s.self);
        assertEquals("/g/mods/A/h.lua:12 onTick", e.path);
        assertEquals("ModA", e.mod);
        assertEquals(3, e.calls);
        assertEquals("/g/mods/A/b.lua", rows.get(3).path);
    }

    @Test
    void precompilerDiagnosisBlamesBackslashMisses() {
        Recorder.resetForTest(dir);
        // A backslash path with a null last argument counts as one Windows miss; a forward-slash
        // path with a result does not.
        Hooks.luaPrecompileExit("media\\lua\\x.lua", "x", null);
        Hooks.luaPrecompileExit("media/lua/y.lua", "y", new Object());
        String md = Report.markdown(List.of(), "r", 0);
        assertTrue(md.contains("**Windows backslash paths (missed):** 1"), md);
        assertTrue(md.contains("Windows path separator divergence"), md);
        Hooks.resetDiagnostics();
        Hooks.luaPrecompileExit("media/lua/y.lua", "y", new Object());
        assertTrue(Report.markdown(List.of(), "r", 0).contains("operating as expected"));
    }
}
