/*
 * Java agent that, at JVM startup, uses Byte Buddy to attach timing advice to named methods of
 * game classes and optional pzopt classes. Each add call chains an exact-name type matcher and an
 * advice visitor onto the shared builder, and records a Hook whose flag flips when its method
 * matcher hits. Most advice pairs get an int handle from Hooks or Recorder.begin on entry and pass
 * it to Recorder.end on exit; the phase advice calls phaseStart and phaseEnd by name instead. All
 * hooks must be added before installOn. After install, sweep retransforms loaded classes whose
 * hooks never matched, first immediately and then from a daemon thread.
 */
package chad.joinprof;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/** Java agent: hooks selected PZ load paths and records where join time goes. */
public final class Agent {

    /**
     * One registered hook: label is the human-readable name for reports, type the binary class
     * name to match; transformed is volatile because the class-loading or sweeper thread sets it
     * while other threads read it.
     */
    public static final class Hook {
        public final String label, type;
        public volatile boolean transformed; // set once a transform matched the hooked method
        public volatile String error;
        Hook(String label, String type) { this.label = label; this.type = type; }
    }

    /**
     * Appended to only by hook() during premain; sweep copies the unmatched types out while
     * holding this list's monitor.
     */
    public static final java.util.List<Hook> HOOKS = new java.util.ArrayList<>();

    /**
     * Reassigned by every add, so each registration extends the chain; installOn in premain uses
     * whatever value it holds after the last add.
     */
    static AgentBuilder builder;
    static Hook hook(String label, String type) {
        Hook h = new Hook(label, type);
        HOOKS.add(h);
        return h;
    }
    /**
     * Registers one advice class for the methods of hook.type that satisfy the matcher; several
     * hooks may target the same type, such as the three on zombie.ZomboidFileSystem.
     */
    static void add(Hook hook, Class<?> advice, ElementMatcher<MethodDescription> methods) {
        // wraps the matcher so the hook records that its method was actually matched
        ElementMatcher<MethodDescription> track = m -> {
            // Byte Buddy asks this matcher about each method while it builds the transformation,
            // so the flag means the matcher hit, not that the redefined class was accepted.
            boolean ok = methods.matches(m);
            if (ok) hook.transformed = true;
            return ok;
        };
        // named() compares the exact binary name, which is why nested types in TASK_CLASSES use
        // the '$' form.
        builder = builder.type(ElementMatchers.named(hook.type))
                .transform((b, td, cl, module, pd) -> b.visit(
                        Advice.to(advice).on(track)));
    }

    // asset-task classes whose call() is timed per job
    public static final String[] TASK_CLASSES = {
            "zombie.asset.FileTask_LoadImageData",
            "zombie.asset.FileTask_LoadPackImage",
            "zombie.asset.FileTask_ParseXML",
            "zombie.asset.FileTask_Exists",
            "zombie.asset.FileTask_LoadAiScene",
            "zombie.core.skinnedmodel.model.FileTask_AbstractLoadModel",
            "zombie.core.skinnedmodel.model.AiSceneAssetManager$FileTask_LoadAiScene",
            "zombie.worldMap.FileTask_LoadImagePyramidTexture",
            "zombie.worldMap.FileTask_LoadWorldMapBinary",
            "zombie.worldMap.FileTask_LoadWorldMapXML",
            "pzopt.TexCompress$Task",
            "pzopt.CachedAnimationTask",
            "zombie.tileDepth.TileDepthTextures$LoadTask",
            "zombie.fileSystem.FileSystemImpl$OpenTask",
    };
    // Task types deliberately not hooked, with the reason:
    public static final String[][] TASK_EXCLUDED = {
            {"zombie.fileSystem.FileSystemImpl$CloseTask",
             "closes a file handle: tiny, very numerous, no file name field"},
    };

    /**
     * When inst is null, nothing is installed and no sweeping happens; only the shutdown hook and
     * the status lines remain.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        // Event hook selection: use pzopt.LuaEventProfile when that class is present,
        // unless chad.join.stockEvents forces the stock zombie.Lua.Event.trigger hook.
        boolean gateActive = !Boolean.getBoolean("chad.join.stockEvents")
                && ClassLoader.getSystemResource("pzopt/LuaEventProfile.class") != null;
        // Example: property unset and pzopt/LuaEventProfile.class on the system class path gives
        // gateActive true, so stockEvents is false and the pzopt hook is used; setting the
        // property true forces the stock hook.
        boolean stockEvents = !gateActive;
        // disableClassFormatChanges keeps rewrites to method bodies only, as JVM retransformation
        // requires; RETRANSFORMATION makes installOn rewrite matching classes that are already
        // loaded.
        builder =
            new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new AgentBuilder.RedefinitionStrategy.Listener.Adapter() {
                    @Override
                    public Iterable<? extends java.util.List<Class<?>>> onError(int ix,
                            java.util.List<Class<?>> failed, Throwable error,
                            java.util.List<Class<?>> all) {
                        // Returning an empty list means a failed retransformation batch is not
                        // retried; the error is only kept in ERRORS.
                        ERRORS.add("retransform batch " + ix + ": " + error);
                        return Collections.emptyList();
                    }
                })
                .with(Boolean.getBoolean("chad.join.debug")
                        ? AgentBuilder.Listener.StreamWriting.toSystemError()
                        : AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override public void onTransformation(TypeDescription td, ClassLoader cl,
                            net.bytebuddy.utility.JavaModule m, boolean already, DynamicType dt) {
                        // already is true when the class was loaded before being transformed
                        // (retransformation) and false when it was transformed as it loaded.
                        if (already) RETRANSFORMED.incrementAndGet(); else LOADTIME.incrementAndGet();
                    }
                    @Override public void onError(String typeName, ClassLoader cl,
                            net.bytebuddy.utility.JavaModule m, boolean already, Throwable error) {
                        ERRORS.add(typeName + ": " + error);
                    }
                });

        // every Lua file run through LuaManager.RunLua(String, boolean)
        add(hook("Lua file run", "zombie.Lua.LuaManager"), Lua.class,
                ElementMatchers.named("RunLua")
                        .and(ElementMatchers.takesArguments(String.class, boolean.class)));

        // Lua event handlers: pzopt.LuaEventProfile.call, or zombie.Lua.Event.trigger otherwise
        if (!stockEvents) {
            // Exactly one of the two event hooks is registered, chosen by stockEvents.
            add(hook("Lua event handler (pzopt)", "pzopt.LuaEventProfile"), EventPz.class,
                    ElementMatchers.named("call").and(ElementMatchers.takesArguments(4)));
        } else {
            add(hook("Lua event dispatch (stock fallback)", "zombie.Lua.Event"), EventStock.class,
                    ElementMatchers.named("trigger").and(ElementMatchers.takesArguments(3)));
        }

        // script files: ScriptManager.LoadFile with three arguments, timed per file
        add(hook("script file", "zombie.scripting.ScriptManager"), Script.class,
                ElementMatchers.named("LoadFile").and(ElementMatchers.takesArguments(3)));

        // mod scan: loadMod(String), timed per mod
        add(hook("mod scan loadMod", "zombie.ZomboidFileSystem"), ModScan.class,
                ElementMatchers.named("loadMod").and(ElementMatchers.takesArguments(String.class)));

        // mod pack files and tile definitions: whole-method zones
        add(hook("mod scan loadModPackFiles", "zombie.ZomboidFileSystem"), ModScanAll.class,
                ElementMatchers.named("loadModPackFiles").and(ElementMatchers.takesArguments(0)));
        // Shares ModScanAll with the hook above; the advice takes the method name from
        // @Advice.Origin, so the two zones get separate labels.
        add(hook("mod scan loadModTileDefs", "zombie.ZomboidFileSystem"), ModScanAll.class,
                ElementMatchers.named("loadModTileDefs").and(ElementMatchers.takesArguments(0)));

        // zombie.GameWindow.LoadTexturePack(String, int, String)
        add(hook("texture pack load", "zombie.GameWindow"), PackLoad.class,
                ElementMatchers.named("LoadTexturePack")
                        .and(ElementMatchers.takesArguments(String.class, int.class, String.class)));

        // every asset-loading task: call() timed per job
        for (String name : TASK_CLASSES) {
            // The label uses the text after the last '.', e.g.
            // "zombie.fileSystem.FileSystemImpl$OpenTask" becomes "asset job
            // FileSystemImpl$OpenTask"; each entry gets its own Hook.
            add(hook("asset job " + name.substring(name.lastIndexOf('.') + 1), name), Task.class,
                    ElementMatchers.named("call").and(ElementMatchers.takesArguments(0)));
        }
        // time the main thread spends waiting on asset tasks
        add(hook("main thread waits on assets", "zombie.core.textures.TextureIDAssetManager"), Wait.class,
                ElementMatchers.named("waitFileTask").and(ElementMatchers.takesArguments(0)));

        // phase: Core.ResetLua
        add(hook("phase Core.ResetLua", "zombie.core.Core"), Reset.class,
                ElementMatchers.named("ResetLua").and(ElementMatchers.takesArguments(String.class, String.class)));

        // phase: from GameLoadingState.enter to GameLoadingState.exit
        add(hook("phase GameLoadingState.enter", "zombie.gameStates.GameLoadingState"), LoadingEnter.class,
                ElementMatchers.named("enter").and(ElementMatchers.takesArguments(0)));
        // Separate enter and exit advice classes make the phase span from the start of enter() to
        // the end of exit(), across everything that runs in between.
        add(hook("phase GameLoadingState.exit", "zombie.gameStates.GameLoadingState"), LoadingExit.class,
                ElementMatchers.named("exit").and(ElementMatchers.takesArguments(0)));
        // phase: IngameState.enter
        add(hook("phase IngameState.enter", "zombie.gameStates.IngameState"), IngameEnter.class,
                ElementMatchers.named("enter").and(ElementMatchers.takesArguments(0)));

        // animation: per-node parse time
        add(hook("anim node parse", "zombie.core.skinnedmodel.advancedanimation.AnimNode"), AnimNodeAdvice.class,
                ElementMatchers.named("Parse").and(ElementMatchers.takesArguments(String.class)));

        // Lua precompiler lookups, only when pzopt.LuaPrecompiler is present
        if (ClassLoader.getSystemResource("pzopt/LuaPrecompiler.class") != null) {
            // Registered only when the class file is visible on the system class path at startup.
            add(hook("Lua precompiler lookup", "pzopt.LuaPrecompiler"), LuaPrecompile.class,
                    ElementMatchers.named("lookup").and(ElementMatchers.takesArguments(String.class, String.class)));
        }

        // install, then retransform hooked classes that were already loaded but not yet transformed
        if (inst != null) {
            builder.installOn(inst);
            // Catches hooked types that installOn left unmatched; the count printed is classes
            // retransformed, not hooks matched.
            int swept = sweep(inst);
            System.err.println("[ChadJoinProfiler] second sweep retransformed "
                    + swept + " loaded-but-untransformed classes");
            // keep sweeping for classes that load later; stops after 600 rounds or
            // once the recorder is no longer active
            Thread sweeper = new Thread(() -> {
                // Any Throwable, including an interrupt during sleep, silently ends the sweeper.
                try {
                    // Timing: the first 40 rounds sleep 250 ms (10 s in all), the remaining 560
                    // sleep 2 s (1120 s), so the thread runs about 19 minutes at most;
                    // Recorder.active is checked before each round.
                    for (int i = 0; i < 600 && Recorder.active; i++) {
                        Thread.sleep(i < 40 ? 250 : 2000);
                        int more = sweep(inst);
                        if (more > 0) System.err.println(
                                "[ChadJoinProfiler] late sweep retransformed " + more + " classes");
                    }
                } catch (Throwable ignored) { }
            }, "ChadJoinProfiler-sweep");
            // Daemon, so the sweeper never keeps the JVM alive on its own.
            sweeper.setDaemon(true);
            sweeper.start();
        }

        Recorder.installShutdownHook();
        // Counters are read at this moment; classes loaded later keep incrementing them, hence "so
        // far".
        System.err.println("[ChadJoinProfiler] hooked " + RETRANSFORMED.get()
                + " already-loaded classes by retransformation, "
                + LOADTIME.get() + " at load time so far; loaded classes now: "
                + (inst == null ? 0 : inst.getAllLoadedClasses().length));
        System.err.println("[ChadJoinProfiler] armed (" + HOOKS.size() + " hooks, events via "
                + (stockEvents ? "stock Event.trigger" : "pzopt.LuaEventProfile.call")
                + "); output dir " + Recorder.outDir);
    }

    /**
     * Incremented from the transformation listener on whichever thread loads or retransforms a
     * class.
     */
    public static final AtomicInteger RETRANSFORMED = new AtomicInteger();
    public static final AtomicInteger LOADTIME = new AtomicInteger();
    public static final java.util.List<String> ERRORS =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Retransform every loaded-but-untransformed class that corresponds to a hook.
     * Done per class, so one failing class does not stop the others.
     */
    static int sweep(Instrumentation inst) {
        int done = 0;
        try {
            // Type names with at least one unmatched hook; a type hooked twice appears once, and
            // stays here while any one of its hooks is still unmatched.
            java.util.Set<String> missing = new java.util.HashSet<>();
            synchronized (HOOKS) {
                for (Hook h : HOOKS) if (!h.transformed) missing.add(h.type);
            }
            // Once every hook has matched, each later sweep returns here without scanning loaded
            // classes.
            if (missing.isEmpty()) return 0;
            java.util.List<Class<?>> targets = new java.util.ArrayList<>();
            for (Class<?> c : inst.getAllLoadedClasses()) {
                // Matching is by name alone, so same-named classes from different class loaders
                // are all targeted; classes the JVM cannot modify are skipped.
                if (missing.contains(c.getName()) && inst.isModifiableClass(c)) {
                    targets.add(c);
                }
            }
            for (Class<?> c : targets) {
                try {
                    // Retransforming runs the installed transformer again, which sets transformed
                    // if the matcher now hits; a type whose method never matches is retransformed
                    // again on every sweep.
                    inst.retransformClasses(c);
                    done++;
                } catch (Throwable error) {
                    ERRORS.add("sweep " + c.getName() + ": " + error);
                }
            }
        } catch (Throwable error) {
            ERRORS.add("sweep: " + error);
        }
        return done;
    }

    /**
     * Common pattern for the advice pairs: suppress keeps profiler exceptions out of the game
     * method, and onThrowable makes exit run even when the method throws, so the handle from enter
     * is always passed to Recorder.end.
     */
    public static class Lua {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Argument(0) String path) { return Hooks.lua(path); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * Reads arguments 1 and 3 of the four-argument call as the handler and the event name.
     */
    public static class EventPz {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Argument(1) Object handler,
                         @Advice.Argument(3) String eventName) {
            return Hooks.event(handler, eventName);
        }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    // stock path: this IS the Event whose trigger() dispatches the handlers
    public static class EventStock {
        /**
         * Passes the Event instance itself, since trigger() is what dispatches its handlers.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.This Object event) { return Hooks.stockEvent(event); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * Argument 1 of the three-argument LoadFile is taken as the file path.
     */
    public static class Script {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Argument(1) String path) { return Hooks.script(path); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * The mod id becomes the third begin argument, giving one record per loadMod call.
     */
    public static class ModScan {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Argument(0) String modId) {
            return Recorder.begin("modscan", "loadMod", modId, "loadMod");
        }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * "#m" yields the bare method name, e.g. "loadModPackFiles", used both as label and as last
     * argument.
     */
    public static class ModScanAll {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Origin("#m") String method) {
            return Recorder.begin("modscan", method, "", method);
        }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * Takes arguments 0 and 2, skipping the int in the middle of (String, int, String).
     */
    public static class PackLoad {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Argument(0) String pack,
                @Advice.Argument(2) String modId) {
            return Recorder.begin("packload", pack, modId, "LoadTexturePack");
        }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * Passes the task object itself, so Hooks.asset can derive per-job details from whichever
     * TASK_CLASSES type it is.
     */
    public static class Task {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.This Object task) { return Hooks.asset(task); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * Fixed labels: every wait is one record under the same name.
     */
    public static class Wait {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter() { return Recorder.begin("wait", "waitFileTask", "-", "waitFileTask"); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r) { Recorder.end(r); }
    }

    /**
     * No handle is passed between enter and exit; the phase is closed by repeating its name.
     */
    public static class Reset {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter() { Recorder.phaseStart("Core.ResetLua"); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit() { Recorder.phaseEnd("Core.ResetLua"); }
    }

    /**
     * Has only entry advice; the matching phaseEnd comes from LoadingExit on
     * GameLoadingState.exit.
     */
    public static class LoadingEnter {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter() { Recorder.phaseStart("GameLoadingState"); }
    }

    /**
     * Has only exit advice and runs even if exit() throws, closing the phase that LoadingEnter
     * opened.
     */
    public static class LoadingExit {
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit() { Recorder.phaseEnd("GameLoadingState"); }
    }

    public static class IngameEnter {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter() { Recorder.phaseStart("IngameState.enter"); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit() {
            // The phase is closed before the write is scheduled, so the scheduled write runs after
            // IngameState.enter has been recorded.
            Recorder.phaseEnd("IngameState.enter");
            // schedule a follow-up write 10 seconds later
            Recorder.scheduleWrite(10000L);
        }
    }

    /**
     * Exit receives both the handle and the path and hands both to Hooks.animNodeExit rather than
     * calling Recorder.end.
     */
    public static class AnimNodeAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static int enter(@Advice.Argument(0) String path) { return Hooks.animNodeEnter(path); }
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Enter int r, @Advice.Argument(0) String path) {
            Hooks.animNodeExit(r, path);
        }
    }

    public static class LuaPrecompile {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.Argument(0) String path, @Advice.Argument(1) String source) {
            Hooks.luaPrecompileEnter(path, source);
        }
        /**
         * Without onThrowable this exit runs only when lookup returns normally; the result is read
         * as Object and passed on with both arguments.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Argument(0) String path, @Advice.Argument(1) String source,
                         @Advice.Return Object result) {
            Hooks.luaPrecompileExit(path, source, result);
        }
    }
}
