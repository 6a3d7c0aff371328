/*
 * Runs the join profiler three times on the game through GameRun, in a temporary home that holds
 * one mod. The default run writes to Zomboid. A second run forces stock events, turns on debug and
 * lasts 750 frames, writing to stock. A third run is capped at 5 rows and writes to cap.
 * @BeforeAll reads each run's console output and its first .tsv and .md reports into static
 * fields, and every test only inspects those strings. row returns the first TSV line with a given
 * prefix, which the tests then check by suffix or split into tab-separated columns.
 */
package chad.joinprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The profiler on the stand-in game as a user runs it, over one mod: folder FooFolder, mod.info id FooMod. */
class JoinProfGameTest {
    @TempDir
    static Path home;
    static String out, stockOut, capOut, tsv, md, stockTsv, capTsv, capMd;

    @BeforeAll
    static void play() throws Exception {
        Path mod = home.resolve("Zomboid/mods/FooFolder");
        // The folder name and the mod.info id differ, so each row shows which of the two it was
        // credited to; the id line also has spaces around the equals sign.
        write(mod.resolve("mod.info"), "name=Foo\nid = FooMod\n");
        write(mod.resolve("media/lua/client/a.lua"), "function onStart()\nend\n");
        write(mod.resolve("media/scripts/s.txt"), "entity Crate\n");
        write(mod.resolve("media/texturepacks/FooPack.pack"), "img1.png\n");
        // This animation file lies outside the mods folder, and its row is credited to the base
        // game.
        write(home.resolve("media/AnimSets/walk.xml"), "<animNode/>");
        // Two valid 4x4 PNGs: img1.png is named in the pack file, and t.png sits loose under
        // textures.
        for (Path png : new Path[] {mod.resolve("media/texturepacks/img1.png"), mod.resolve("media/textures/t.png")}) {
            Files.createDirectories(png.getParent());
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        }
        out = GameRun.run(home, "joinprof", "2");
        tsv = report(home.resolve("Zomboid"), ".tsv");
        md = report(home.resolve("Zomboid"), ".md");
        // 750 frames of at least 16 ms: the game is still running 10 s after IngameState.enter
        stockOut = GameRun.run(home, "joinprof", "-Dchad.join.stockEvents=true", "-Dchad.join.debug=true",
                "-Dchad.join.dir=" + home.resolve("stock"), "750");
        stockTsv = report(home.resolve("stock"), ".tsv");
        // A single frame with a cap of five rows, so that some rows are dropped.
        capOut = GameRun.run(home, "joinprof", "-Dchad.join.cap=5", "-Dchad.join.dir=" + home.resolve("cap"), "1");
        capTsv = report(home.resolve("cap"), ".tsv");
        capMd = report(home.resolve("cap"), ".md");
    }

    @Test
    void armsHooksStackingRulesOnOneTypeAndDebugLogsClassEvents() {
        assertTrue(out.contains("armed (28 hooks, events via pzopt.LuaEventProfile.call); output dir " + home.resolve("Zomboid")), out);
        // three rules on ZomboidFileSystem, two on GameLoadingState
        for (String r : new String[] {"modscan\tFooFolder\tloadMod\t", "modscan\t(all mods)\tloadModPackFiles\t",
                "modscan\t(all mods)\tloadModTileDefs\t", "phase\t-\tGameLoadingState\t"}) row(tsv, r);
        // Byte Buddy's TRANSFORM lines appear only in the debug run.
        assertFalse(out.contains("[Byte Buddy] TRANSFORM"));
        assertTrue(stockOut.contains("[Byte Buddy] TRANSFORM zombie.ZomboidFileSystem"), stockOut);
    }

    @Test
    void eventHookIsPzoptsUnlessStockIsForced() {
        // Event rows name the handler as file:line and function name and end with the call count
        // and event name; forced stock events are credited only to the Event class, as other.
        String handler = row(tsv, "event\tFooMod\t" + home.resolve("Zomboid/mods/FooFolder/media/lua/client/a.lua:1 onStart\t"));
        assertTrue(handler.endsWith("\t1\tOnGameStart"), handler);
        assertTrue(stockOut.contains("armed (28 hooks, events via stock Event.trigger)"), stockOut);
        assertTrue(row(stockTsv, "event\tother\tclass zombie.Lua.Event\t").endsWith("\t1\tOnGameStart"));
    }

    @Test
    void timesEveryLoadPathAndAttributesItToItsMod() {
        Path media = home.resolve("Zomboid/mods/FooFolder/media");
        row(tsv, "lua\tFooMod\t" + media.resolve("lua/client/a.lua") + "\tmain");
        row(tsv, "script\tFooMod\t" + media.resolve("scripts/s.txt") + "\tmain"); // the absolute path and mod hint
        row(tsv, "packload\tFooFolder\tFooPack\tmain");
        // Loader-thread rows carry a FileTask# thread; the pack image is credited to the folder
        // name, and the loose texture to the mod id.
        assertTrue(row(tsv, "asset\tFooFolder\tpack:FooPack/img1.png\tFileTask#").endsWith("\tLoadPackImage"));
        assertTrue(row(tsv, "asset\tFooMod\t" + media.resolve("textures/t.png") + "\tFileTask#").endsWith("\tLoadImageData"));
        row(tsv, "wait\t-\twaitFileTask\tmain");
        row(tsv, "animnode\tbase game\t" + home.resolve("media/AnimSets/walk.xml") + "\tmain");
        for (String phase : new String[] {"Core.ResetLua", "GameLoadingState", "IngameState.enter"}) row(tsv, "phase\t-\t" + phase + "\t");
        for (String s : new String[] {"join window", "Main thread waiting on assets (waitFileTask): 1 calls",
                "**Total XML nodes parsed:** 1", "**Total cache lookups:** 1", "| FooMod |"}) assertTrue(md.contains(s), s);
    }

    @Test
    void writesTheReportAtExitOrTenSecondsAfterIngameStateEnter() {
        assertTrue(out.contains("[ChadJoinProfiler] wrote " + home.resolve("Zomboid/chad-join-profile-")), out);
        assertTrue(tsv.startsWith("# ChadJoinProfiler v1; written because: JVM exit;"), tsv);
        assertTrue(md.startsWith("# ChadJoinProfiler report ("), md);
        assertTrue(stockTsv.startsWith("# ChadJoinProfiler v1; written because: 10 s after IngameState.enter;"), stockTsv);
    }

    @Test
    void rowCapDropsAndCountsTheRest() {
        // The first TSV line ends with the dropped count; all lines but two must be data rows,
        // exactly five of them.
        String dropped = capTsv.lines().findFirst().orElseThrow().replaceAll(".*; dropped: ", "");
        assertTrue(Integer.parseInt(dropped) > 0, capTsv);
        assertEquals(5, capTsv.lines().count() - 2);
        assertTrue(capMd.contains("dropped rows (cap): " + dropped), capMd);
        assertTrue(capOut.contains("(5 rows,"), capOut);
    }

    @Test
    void nestedRowsKeepSelfApartFromInclusive() {
        // Columns 5 and 6 are self and inclusive time; the outer row's inclusive minus self must
        // equal the inner packload's inclusive time within 0.002, so nested time is kept out of
        // the outer row's self time.
        String[] outer = row(tsv, "modscan\t(all mods)\tloadModPackFiles\t").split("\t");
        String[] inner = row(tsv, "packload\tFooFolder\tFooPack\t").split("\t");
        double outerSelf = Double.parseDouble(outer[5]), outerIncl = Double.parseDouble(outer[6]);
        assertEquals(outerIncl - outerSelf, Double.parseDouble(inner[6]), 0.002);
        assertTrue(outerSelf < outerIncl);
    }

    static String row(String tsv, String prefix) {
        // On failure the message carries the prefix and the whole report, so a missing row shows
        // what was written.
        return tsv.lines().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(prefix + " in\n" + tsv));
    }

    static String report(Path dir, String ext) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Returns the first file in listing order with the extension, and throws if there is
            // none.
            return Files.readString(files.filter(p -> p.toString().endsWith(ext)).findFirst().orElseThrow());
        }
    }

    static void write(Path p, String text) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }
}
