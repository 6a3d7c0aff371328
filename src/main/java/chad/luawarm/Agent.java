package chad.luawarm;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Waits for pzopt, then warms its cache with the active mods' Lua files, off the main thread. */
public final class Agent {

    private Agent() {
    }

    /**
     * Startup loading and later attach share one path, so both honour the same switches.
     */
    public static void premain(String args, Instrumentation inst) {
        agentmain(args, inst);
    }

    /** Only reads the switches; everything real happens on the watcher thread. */
    public static void agentmain(String args, Instrumentation inst) {
        try {
            // off by system property or by a marker file in the working directory
            if ("false".equalsIgnoreCase(System.getProperty("chad.luawarm"))
                    || new File("ChadLuaWarm.off").exists()) {
                Log.say("off by switch");
                return;
            }
            // Example of the default worker count: 8 cores give 8/2-1 = 3 workers, 16 cores give 7
            // capped to 4, and 2 cores give 0, which turns the agent off.
            int cores = Runtime.getRuntime().availableProcessors();
            // default: half the cores minus one, at most four
            int threads = Integer.getInteger("chad.luawarm.threads",
                    Math.max(0, Math.min(4, cores / 2 - 1)));
            // A property value of 0 or less turns the agent off as well.
            if (threads < 1) {
                Log.say("off: " + cores + " cores");
                return;
            }
            boolean verify = Boolean.getBoolean("chad.luawarm.verify");

            Thread t = new Thread(() -> watch(inst, threads, verify), "chad-luawarm-watch");
            t.setDaemon(true);
            // low priority: the watcher must not compete with the game
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } catch (Throwable thrown) {
            // Any failure here leaves the agent off; game start goes on.
            Log.say("off: " + thrown);
        }
    }

    /** Runs for the life of the game, re-warming whenever the active mod set changes. */
    static void watch(Instrumentation inst, int threads, boolean verify) {
        try {
            Class<?> pzopt = null;
            for (int i = 0; pzopt == null && i < 6000; i++) { // up to 10 minutes
                for (Class<?> c : inst.getAllLoadedClasses()) {
                    if ("pzopt.LuaPrecompiler".equals(c.getName())) {
                        pzopt = c;
                        break;
                    }
                }
                if (pzopt == null) {
                    Thread.sleep(100);
                }
            }
            if (pzopt == null) {
                Log.say("off: pzopt.LuaPrecompiler never loaded (pzopt not installed?)");
                return;
            }

            // Reflection goes through pzopt's own loader so it reaches the same classes the game
            // runs. The constructor throws on any missing or changed member, which ends the
            // watcher below.
            Game g = new Game(pzopt.getClassLoader());
            // There is no time limit on this wait.
            while (!g.started()) {
                Thread.sleep(50);
            }
            if (!g.enabled()) {
                // pzopt's luaPrecompile switch is off, so the agent stands down too
                Log.say("off: pzopt luaPrecompile disabled");
                return;
            }
            Log.say("armed: " + threads + " workers" + (verify ? ", verify on" : ""));

            // modIds() may throw ConcurrentModificationException while the game edits its mod
            // list; that only means no signal this round, retried after the next sleep
            List<String> lastMods = null;
            String lastStats = "";
            long lastLog = System.nanoTime();
            while (true) {
                List<String> mods = null;
                try {
                    mods = g.modIds();
                } catch (ConcurrentModificationException ignored) {
                    // read raced an edit: no signal this round
                }
                // An empty or unchanged list starts nothing. A changed list starts a fresh round
                // of workers over every file; files already in the cache are only counted as
                // skipped.
                if (mods != null && !mods.isEmpty() && !mods.equals(lastMods)) {
                    // modIds returns a copy, so later edits to the game's list never change this
                    // one.
                    lastMods = mods;
                    long t0 = System.nanoTime();
                    List<String> files = files(g, mods);
                    Warm.start(g, files, threads, verify);
                    Log.say("warming " + files.size() + " mod Lua files of " + mods.size()
                            + " mods (" + (System.nanoTime() - t0) / 1_000_000 + " ms to list)");
                }
                Thread.sleep(25);

                // log the counters when they have changed, at most once every 15 seconds
                String stats = stats();
                if (!stats.equals(lastStats) && System.nanoTime() - lastLog > 15_000_000_000L) {
                    Log.say(stats);
                    lastStats = stats;
                    lastLog = System.nanoTime();
                }
            }
        } catch (Throwable thrown) {
            // Any throwable ends warming for the rest of the session, and the game loads files as
            // usual.
            Log.say("stopped: " + thrown);
        }
    }

    /** Every .lua file under each mod's media/lua/{shared,client,server}, layer by layer. */
    static List<String> files(Game g, List<String> mods) {
        List<String> out = new ArrayList<>();
        // The layer loop is outermost, so every mod's shared files come before any client file,
        // and client files before server files. Within a layer, mods keep list order.
        for (String layer : new String[]{"shared", "client", "server"}) {
            for (String id : mods) {
                String[] dirs;
                try {
                    dirs = g.modDirs(id);
                } catch (Throwable skip) {
                    // A mod whose details cannot be read contributes no files.
                    continue;
                }
                if (dirs == null) {
                    continue;
                }
                for (String dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    Path root = Path.of(dir, "media", "lua", layer);
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    List<String> found = new ArrayList<>();
                    try (Stream<Path> s = Files.walk(root)) {
                        // The extension test is case-insensitive and uses a fixed locale.
                        // Backslashes become slashes so Warm can cut the bare name at the last
                        // '/'.
                        s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ENGLISH).endsWith(".lua")
                                        && Files.isRegularFile(p))
                                .forEach(p -> found.add(p.toAbsolutePath().toString().replace('\\', '/')));
                    } catch (Throwable skip) {
                        // A walk that fails drops only this directory's files.
                        continue;
                    }
                    // Sorting gives each directory a stable order regardless of what the file
                    // system returns.
                    found.sort(String.CASE_INSENSITIVE_ORDER);
                    out.addAll(found);
                }
            }
        }
        return out;
    }

    static String stats() {
        return "queued=" + Warm.queued.get() + " skipped=" + Warm.skipped.get()
                + " unreadable=" + Warm.unreadable.get()
                + " served=" + WarmTask.served.get() + " stolen=" + WarmTask.stolen.get()
                + " waited=" + WarmTask.waited.get() + " (" + WarmTask.waitNanos.get() / 1_000_000 + " ms)"
                + " refusedPath=" + WarmTask.refusedPath.get()
                + " failed=" + WarmTask.failed.get()
                + " verifyMismatch=" + WarmTask.verifyMismatch.get();
    }
}
