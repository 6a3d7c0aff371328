/*
 * Installs Byte Buddy hooks at JVM start, but only into target classes whose class-file SHA-256
 * matches a pinned value. premain checks the kill switch, then sets up the DFW feature, then calls
 * installPostTile, installMp, installSteamWarm and installLuaNorm in that order; installMp depends
 * on the tileHashState that installPostTile writes. Each feature hashes its targets through
 * sha256, builds hooks from the shared builder() and records a status text in its own volatile
 * field. The advice classes forward calls into MpPreload, PropValues, MpFingerprint, SteamWarm and
 * Hooks, or rewrite a path argument in place. The listener in builder() collects transformed type
 * names in APPLIED and failures in ERRORS.
 */
package chad.bootfast;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

/**
 * ChadBootFast java agent.
 *
 * premain checks the kill switch and then installs each feature's hooks through the shared
 * {@link #builder()}. A feature only touches a class whose sha256 matches its pin; otherwise
 * the feature stays off and its state line says why.
 *
 * Features:
 *  - DFW       DebugFileWatcher.addDirectoryRecurse(String) is routed through Hooks.recurse.
 *  - PostTile  ScriptManager.PostTileDefinitions() notifies MpFingerprint.
 *  - MpPreload pzopt.TileDefPreload / SteamWorkshop / TilePropertyAliasMap hooks; when the
 *              preload is off, only tile property value learning is hooked.
 *  - SteamWarm SteamUtils.init and the UdpEngine lifecycle are reported to SteamWarm.
 *  - LuaNorm   pzopt.LuaPrecompiler.lookup and LuaCompiler.loadis path arguments.
 */
public final class Agent {

    // ---- Shared pinned identifiers ---------------------------------------
    public static final String DFW = "zombie.DebugFileWatcher";
    /**
     * Compared with sha256 of the class file. Any other result, including "missing" or an
     * "unreadable (...)" text, leaves DFW off.
     */
    public static final String DFW_PIN = "a2427bd3c1d4b118fa5ed804d8b62c02d07cfea3fe7737117981419e6c638846";
    // MP tile preload targets:
    //  - TDP = pzopt.TileDefPreload: start/install/enabled hooks.
    //  - SW  = zombie.core.znet.SteamWorkshop: SubscribeItem/DownloadItem/onItemSubscribed/onItemDownloaded.
    //  - TPAM= zombie.core.TilePropertyAliasMap: Generate().
    public static final String TDP = "pzopt.TileDefPreload";
    /**
     * TDP_PIN, SW_PIN and TPAM_PIN must all match before installMp hooks anything. A single
     * mismatch leaves all three classes untouched, and the status names each class that failed.
     */
    public static final String TDP_PIN = "feee6b971b60aae5814bfc26a3abb67caf9f850cfba88eea0bcc0745751139a0";
    public static final String SW = "zombie.core.znet.SteamWorkshop";
    public static final String SW_PIN = "591f10e66261219fdb76867c00588ee8d30f147b93c1182ff47dba2d9b23133b";
    public static final String TPAM = "zombie.core.TilePropertyAliasMap";
    public static final String TPAM_PIN = "05124f3536bc2026fb29d5f7369dc0d809d1a725477d4733a1e0e827911a0a80";
    // Post-tile-load hook anchor.
    public static final String SM = "zombie.scripting.ScriptManager";
    public static final String SM_PIN = "8aee81a03fb7c09a9e9844ba9388a943aef9b313ea00017b8f2a33f16f4f0f99";
    // Steam init (SteamWarm).
    public static final String SU = "zombie.core.znet.SteamUtils";
    public static final String SU_PIN = "c2963f18c951f3ad0a9820246454ccc804b02d5f0840716cd2189200ceaab05b";
    // UDP transport lifecycle (SteamWarm).
    public static final String UE = "zombie.core.raknet.UdpEngine";
    public static final String UE_PIN = "385c8fa80a6b24c8a7fe1770cae1e5c9ddb0d23e614297c6c0c05283e51adf36";
    // Lua path handling (LuaNorm).
    public static final String LP = "pzopt.LuaPrecompiler";
    public static final String LP_PIN = "79caecd9062a5080ebff4e23d7b96053015cf1826bf7aaf7951c7fa9dc5e5beb";
    public static final String LC = "se.krka.kahlua.luaj.compiler.LuaCompiler";
    public static final String LC_PIN = "af167b0a3940498c03d8e730015cdbae577bbe194d7b33d606a55c902d1f3ec0";
    // Second accepted LuaCompiler build (the stock class).
    public static final String LC_PIN_STOCK = "dd2b68ac4ce7a8e65cd7c3b11a3c1672a2471b824a675d4085e7b07041d4cbad";

    /**
     * Only static members are used, so instances are never needed.
     */
    private Agent() {}

    // Status lines, volatile so other threads can read them safely.
    public static volatile String mpState = "not started";
    /**
     * Stays "off" until installPostTile runs, and also stays "off" under the kill switch.
     * installMp needs exactly "armed" here when the preload is on.
     */
    public static volatile String tileHashState = "off";
    public static volatile String steamWarmState = "not started";
    public static volatile String luaNormState = "not started";

    // Types transformed and transform errors, filled by the listener in builder().
    public static final java.util.List<String> APPLIED =
            java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /**
     * Each entry reads "typeName: throwable". The synchronized wrapper guards single calls from
     * listener callbacks on whichever thread triggers a transform; iterating the list still needs
     * a lock on the list itself.
     */
    public static final java.util.List<String> ERRORS =
            java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    /**
     * Status of the DFW feature only: "not started", "off", "pin mismatch", "armed" or "failed".
     */
    public static volatile String state = "not started";

    // -Dchad.bootfast=off or ~/Zomboid/chad-bootfast.off disables the whole agent.
    public static boolean killSwitch() {
        // The system property is checked first and case-insensitively, so "OFF" also disables the
        // agent. An absent property falls back to a default that never equals "off".
        if ("off".equalsIgnoreCase(System.getProperty("chad.bootfast", ""))) return true;
        File switchFile = new File(System.getProperty("user.home", ""),
                "Zomboid" + File.separator + "chad-bootfast.off");
        // Only the file's existence counts. Its content is never read.
        return switchFile.exists();
    }

    /**
     * Hashes the class file as a resource of the system class loader and returns 64 lowercase hex
     * characters. The fallback texts "missing" and "unreadable (...)" contain non-hex letters, so
     * they can never equal a pin, and callers treat them as a mismatch.
     */
    public static String sha256(String resource) {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            // No such resource on the system class path.
            if (in == null) return "missing";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            // %02x keeps the leading zero, so byte 0x0a becomes "0a" and the 32 digest bytes
            // always give 64 characters.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Any exception, from I/O or from MessageDigest, becomes a text that fails every pin
            // check rather than stopping premain.
            return "unreadable (" + e + ")";
        }
    }

    // Shared builder for every feature: retransformation without class format changes, and a
    // listener that records applied hooks and reports failed ones.
    static AgentBuilder builder() {
        // Each feature gets a fresh builder, so every installOn registers its own transformer.
        // RETRANSFORMATION lets classes that are already loaded be rewritten.
        // disableClassFormatChanges keeps the class shape unchanged, which retransformation
        // requires and inlined advice satisfies.
        return new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .disableClassFormatChanges()
                .with(new AgentBuilder.Listener.Adapter() {
                    // Called for each type a transformer rewrote, across all features, because
                    // every feature uses this same builder.
                    @Override
                    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader,
                                                 JavaModule module, boolean loaded, DynamicType dynamicType) {
                        APPLIED.add(typeDescription.getName());
                    }

                    // This handler does not rethrow. A per-type failure therefore shows up only
                    // here and in ERRORS, while the feature's status, set after installOn returns,
                    // can still read "armed".
                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module,
                                        boolean loaded, Throwable throwable) {
                        ERRORS.add(typeName + ": " + throwable);
                        System.out.println("[ChadBootFast] hook NOT applied to " + typeName + ": " + throwable);
                    }
                });
    }

    /**
     * Called by the JVM before main when the agent is given with -javaagent. args is never read.
     */
    public static void premain(String args, Instrumentation inst) {
        // Returns before any hashing or hooking. tileHashState keeps its initial "off".
        if (killSwitch()) {
            state = "off";
            mpState = "off (kill switch)";
            steamWarmState = "off (kill switch)";
            luaNormState = "off (kill switch)";
            System.out.println("[ChadBootFast] off: kill switch (-Dchad.bootfast=off or "
                    + "~/Zomboid/chad-bootfast.off); nothing installed");
            return;
        }

        // ---- Feature: DFW ------------------------------------------------
        String dfwActual = sha256(DFW.replace('.', '/') + ".class");
        // The resource path swaps dots for slashes, e.g. "zombie.DebugFileWatcher" becomes
        // "zombie/DebugFileWatcher.class".
        if (!DFW_PIN.equals(dfwActual)) {
            state = "pin mismatch";
            System.out.println("[ChadBootFast] not installed: " + DFW
                    + " is not the pinned 42.21 class (sha256 " + dfwActual
                    + "); media watches stay stock");
        } else {
            try {
                // Matches addDirectoryRecurse only in its single-String overload. RecurseAdvice
                // decides whether the original body runs.
                builder()
                        .type(ElementMatchers.named(DFW))
                        .transform((b, td, cl, m, pd) -> b.visit(
                                Advice.to(RecurseAdvice.class)
                                        .on(ElementMatchers.named("addDirectoryRecurse")
                                                .and(ElementMatchers.takesArguments(String.class)))))
                        .installOn(inst);
                state = "armed";
            } catch (Throwable t) {
                // A DFW failure is caught here, so the features below are still installed.
                state = "failed";
                System.out.println("[ChadBootFast] not installed: " + t);
            }
        }

        // The post-tile hook goes first: installMp checks its state.
        installPostTile(inst);
        // Must follow installPostTile: with the preload on, installMp refuses to hook unless
        // tileHashState is "armed".
        installMp(inst);
        installSteamWarm(inst);
        installLuaNorm(inst);
    }

    // ---- Feature: MpPreload ---------------------------------------------------------------
    static void installMp(Instrumentation inst) {
        // Both the preload and learning are off, so nothing is hashed or hooked.
        boolean mpOff = MpPreload.mpOff();
        if (mpOff && PropValues.learnOff()) {
            mpState = "off (default; on: -Dchad.bootfast.mppreload=on or ~/Zomboid/chad-bootfast-mppreload.on; learning off too)";
            System.out.println("[ChadBootFast] mp tile preload: " + mpState);
            return;
        }
        // All three classes are hashed in every remaining case, so a mismatch message can name
        // each one.
        String tdpActual = sha256(TDP.replace('.', '/') + ".class");
        String swActual = sha256(SW.replace('.', '/') + ".class");
        String tpamActual = sha256(TPAM.replace('.', '/') + ".class");
        // Only the full preload needs the ScriptManager hook. Learn-only mode skips this check.
        // For example, tileHashState "not installed (ScriptManager sha256 missing)" is copied into
        // mpState.
        if (!mpOff && !"armed".equals(tileHashState)) {
            mpState = "not installed (cannot verify joins: ScriptManager hook " + tileHashState + "; pzopt as shipped)";
            System.out.println("[ChadBootFast] mp tile preload: " + mpState);
            return;
        }
        if (TDP_PIN.equals(tdpActual) && SW_PIN.equals(swActual) && TPAM_PIN.equals(tpamActual)) {
            if (mpOff) {
                // Preload stays off; only the install hook and property value learning are armed.
                MpPreload.learnOnly = true;
                try {
                    // Learn-only mode hooks just install(2 args) and Generate(1 arg).
                    // SteamWorkshop is left alone even though its pin was checked.
                    builder()
                            .type(ElementMatchers.named(TDP))
                            .transform((b, td, cl, m, pd) -> b.visit(
                                    Advice.to(InstallAdvice.class)
                                            .on(ElementMatchers.named("install")
                                                    .and(ElementMatchers.takesArguments(2)))))
                            .type(ElementMatchers.named(TPAM))
                            .transform((b, td, cl, m, pd) -> b.visit(
                                    Advice.to(GenerateAdvice.class)
                                            .on(ElementMatchers.named("Generate")
                                                    .and(ElementMatchers.takesArguments(1)))))
                            .installOn(inst);
                    mpState = "off, learning tile property values only (default off; on: -Dchad.bootfast.mppreload=on or ~/Zomboid/chad-bootfast-mppreload.on, the .off file / =off always wins)";
                } catch (Throwable t) {
                    mpState = "off (learning not installed: " + t + ")";
                }
                System.out.println("[ChadBootFast] mp tile preload: " + mpState);
                return;
            }
            // Called before any MP hook is installed, so it runs before the first advice call into
            // MpPreload.
            MpGuard.init();
            try {
                // One builder carries all three type matchers, so the three classes are installed
                // through one transformer in one installOn call.
                builder()
                        .type(ElementMatchers.named(TDP))
                        .transform((b, td, cl, m, pd) -> b
                                .visit(Advice.to(StartAdvice.class)
                                        .on(ElementMatchers.named("start")
                                                .and(ElementMatchers.takesArguments(0))))
                                .visit(Advice.to(InstallAdvice.class)
                                        .on(ElementMatchers.named("install")
                                                .and(ElementMatchers.takesArguments(2))))
                                .visit(Advice.to(EnabledAdvice.class)
                                        .on(ElementMatchers.named("enabled")
                                                .and(ElementMatchers.takesArguments(0)))))
                        .type(ElementMatchers.named(SW))
                        .transform((b, td, cl, m, pd) -> b.visit(
                                Advice.to(WorkshopAdvice.class)
                                        .on(ElementMatchers.named("SubscribeItem").and(ElementMatchers.takesArguments(2))
                                                .or(ElementMatchers.named("DownloadItem")
                                                        .and(ElementMatchers.takesArguments(3)))
                                                .or(ElementMatchers.named("onItemSubscribed")
                                                        .and(ElementMatchers.takesArguments(long.class)))
                                                .or(ElementMatchers.named("onItemDownloaded")
                                                        .and(ElementMatchers.takesArguments(long.class))))))
                        .type(ElementMatchers.named(TPAM))
                        .transform((b, td, cl, m, pd) -> b.visit(
                                Advice.to(GenerateAdvice.class)
                                        .on(ElementMatchers.named("Generate")
                                                .and(ElementMatchers.takesArguments(1)))))
                        .installOn(inst);
                mpState = "armed";
            } catch (Throwable t) {
                mpState = "failed (" + t + ")";
                System.out.println("[ChadBootFast] mp tile preload not installed: " + t);
            }
            // Returning here stops the mismatch text below from overwriting mpState.
            return;
        }
        // Lists only the classes whose hash differs. For example, if only SteamWorkshop differs,
        // the text reads "not installed (SteamWorkshop sha256 … ; pzopt as shipped)".
        mpState = "not installed (" + (TDP_PIN.equals(tdpActual) ? ""
                : "pzopt.TileDefPreload sha256 " + tdpActual + " is not the pinned build; ")
                + (SW_PIN.equals(swActual) ? ""
                : "SteamWorkshop sha256 " + swActual + " is not the pinned 42.21 class; ")
                + (TPAM_PIN.equals(tpamActual) ? ""
                : "TilePropertyAliasMap sha256 " + tpamActual + " is not the pinned 42.21 class; ")
                + "pzopt as shipped)";
        System.out.println("[ChadBootFast] mp tile preload: " + mpState);
    }

    // ---- Feature: PostTileHook ---------------------------------------------------------------
    // Notifies MpFingerprint at the start of ScriptManager.PostTileDefinitions().
    static void installPostTile(Instrumentation inst) {
        // A missing or unreadable ScriptManager also fails this check, and that leaves installMp's
        // preload path blocked.
        String actual = sha256(SM.replace('.', '/') + ".class");
        if (!SM_PIN.equals(actual)) {
            tileHashState = "not installed (ScriptManager sha256 " + actual + ")";
            System.out.println("[ChadBootFast] post-tile hook " + tileHashState);
            return;
        }
        try {
            builder()
                    .type(ElementMatchers.named(SM))
                    .transform((b, td, cl, m, pd) -> b.visit(
                            Advice.to(TileHashAdvice.class)
                                    .on(ElementMatchers.named("PostTileDefinitions")
                                            .and(ElementMatchers.takesArguments(0)))))
                    .installOn(inst);
            tileHashState = "armed";
            // tileHashOn only controls this log line. The hook is installed either way.
            if (MpPreload.tileHashOn()) {
                System.out.println(
                        "[ChadBootFast] tilehash armed (debug proof hook; logs a sprite-table hash after each tile load)");
            }
        } catch (Throwable t) {
            tileHashState = "failed (" + t + ")";
            System.out.println("[ChadBootFast] post-tile hook not installed: " + t);
        }
    }

    /**
     * Advice for TileDefPreload.start(). Both methods read the target's field named "thread", so
     * the target must declare a field with that name.
     */
    public static final class StartAdvice {
        private StartAdvice() {
        }

        /**
         * suppress means an exception from MpPreload is swallowed and start() runs as usual.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.FieldValue("thread") Thread thread) {
            MpPreload.onStartEnter(thread);
        }

        /**
         * Reads the field again after start() has run, so any value start() stored there reaches
         * MpPreload.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.FieldValue("thread") Thread thread) {
            MpPreload.onStartExit(thread);
        }
    }

    /**
     * Advice for TileDefPreload.install with two parameters, reading the target's fields "thread"
     * and "used".
     */
    public static final class InstallAdvice {
        private InstallAdvice() {
        }

        /**
         * Both field values are read before install's body runs.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.FieldValue("thread") Thread thread,
                @Advice.FieldValue("used") boolean used) {
            MpPreload.onInstallEnter(thread, used);
        }

        /**
         * onThrowable makes this exit run when install throws as well. In that case installed
         * holds the default false and thrown is non-null; on a normal return, thrown is null.
         */
        @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
        public static void exit(@Advice.Return boolean installed, @Advice.Thrown Throwable thrown) {
            MpPreload.onInstallExit(installed, thrown);
        }
    }

    /**
     * Advice that lets MpPreload override TileDefPreload.enabled().
     */
    public static final class EnabledAdvice {
        private EnabledAdvice() {
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.Return(readOnly = false) boolean enabled) {
            // readOnly = false makes this assignment replace enabled()'s return value, so callers
            // see what enabledFor returns. If enabledFor throws, suppress keeps the original
            // value.
            enabled = MpPreload.enabledFor(enabled);
        }
    }

    /**
     * Advice shared by the four SteamWorkshop methods matched in installMp.
     */
    public static final class WorkshopAdvice {
        private WorkshopAdvice() {
        }

        // Reports the hooked method's name and its first (item id) argument.
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.Origin("#m") String method, @Advice.Argument(0) long itemId) {
            // "#m" yields the bare method name, for example "DownloadItem", which lets MpPreload
            // tell the four hooked methods apart.
            MpPreload.onWorkshop(method, itemId);
        }
    }

    public static final class GenerateAdvice {
        private GenerateAdvice() {
        }

        // Runs on exit, after Generate() has returned.
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit() {
            // Generate is hooked in both the learn-only and the full preload branch, so this call
            // happens in either mode.
            PropValues.onGenerated();
        }
    }

    /**
     * Advice for ScriptManager.PostTileDefinitions().
     */
    public static final class TileHashAdvice {
        private TileHashAdvice() {
        }

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter() {
            // Runs before the body of PostTileDefinitions executes.
            MpFingerprint.onPostTileDefinitions();
        }
    }

    /**
     * Advice that can replace DebugFileWatcher.addDirectoryRecurse.
     */
    public static final class RecurseAdvice {
        private RecurseAdvice() {
        }

        // A true return skips the original addDirectoryRecurse body.
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean enter(@Advice.This Object self,
                @Advice.Argument(0) String directoryName) {
            // A false return lets the original body run. An exception from Hooks is suppressed,
            // which also yields the default false, so the original directory recursion runs.
            return Hooks.recurse(self, directoryName);
        }
    }

    // ---- Feature: SteamWarm ---------------------------------
    // Both SteamUtils and UdpEngine must match their pins before either is touched.
    static void installSteamWarm(Instrumentation inst) {
        // When switched off, neither class is hashed.
        if (SteamWarm.steamWarmOff()) {
            steamWarmState = "off (-Dchad.bootfast.steamwarm=off or ~/Zomboid/chad-bootfast-steamwarm.off)";
            System.out.println("[ChadBootFast] steamwarm: " + steamWarmState);
            return;
        }
        String suActual = sha256(SU.replace('.', '/') + ".class");
        String ueActual = sha256(UE.replace('.', '/') + ".class");
        // Both pins must match before either class is hooked. The message lists each mismatched
        // class, ending with "stock P2P connect".
        if (!SU_PIN.equals(suActual) || !UE_PIN.equals(ueActual)) {
            steamWarmState = "not installed (" + (SU_PIN.equals(suActual) ? "" : "SteamUtils sha256 "
                    + suActual + " is not the pinned 42.21 class; ") + (UE_PIN.equals(ueActual) ? ""
                    : "UdpEngine sha256 " + ueActual + " is not the pinned 42.21 class; ")
                    + "stock P2P connect)";
            System.out.println("[ChadBootFast] steamwarm: " + steamWarmState);
            return;
        }
        try {
            // SteamUtils.init() plus three UdpEngine hooks, each matched by exact signature: the
            // constructor (int, int, int, String, boolean), Connect (String, int, String, boolean)
            // and Shutdown().
            builder()
                    .type(ElementMatchers.named(SU))
                    .transform((b, td, cl, m, pd) -> b.visit(
                            Advice.to(SteamUtilsInitAdvice.class)
                                    .on(ElementMatchers.named("init")
                                            .and(ElementMatchers.takesArguments(0)))))
                    .type(ElementMatchers.named(UE))
                    .transform((b, td, cl, m, pd) -> b
                            .visit(Advice.to(UdpEngineCtorAdvice.class)
                                    .on(ElementMatchers.isConstructor().and(ElementMatchers.takesArguments(
                                            int.class, int.class, int.class, String.class, boolean.class))))
                            .visit(Advice.to(UdpEngineConnectAdvice.class)
                                    .on(ElementMatchers.named("Connect").and(ElementMatchers.takesArguments(
                                            String.class, int.class, String.class, boolean.class))))
                            .visit(Advice.to(UdpEngineShutdownAdvice.class)
                                    .on(ElementMatchers.named("Shutdown")
                                            .and(ElementMatchers.takesArguments(0)))))
                    .installOn(inst);
            steamWarmState = "armed";
        } catch (Throwable t) {
            steamWarmState = "failed (" + t + ")";
            System.out.println("[ChadBootFast] steamwarm not installed: " + t);
        }
    }

    /**
     * Reports to SteamWarm after SteamUtils.init() has returned.
     */
    public static final class SteamUtilsInitAdvice {
        private SteamUtilsInitAdvice() {
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit() {
            SteamWarm.onSteamUtilsInitExit();
        }
    }

    /**
     * Advice on the five-argument UdpEngine constructor. It takes no this reference, because enter
     * advice on a constructor runs before the object is initialized.
     */
    public static final class UdpEngineCtorAdvice {
        private UdpEngineCtorAdvice() {
        }

        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(4) boolean isServer) {
            SteamWarm.onUdpEngineStart(isServer);
        }
    }

    public static final class UdpEngineConnectAdvice {
        private UdpEngineConnectAdvice() {
        }

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.Argument(0) String addr, @Advice.Argument(1) int port) {
            SteamWarm.onUdpEngineConnect(addr, port);
        }
    }

    public static final class UdpEngineShutdownAdvice {
        private UdpEngineShutdownAdvice() {
        }

        /**
         * onThrowable means SteamWarm is told about the shutdown even when Shutdown throws.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit() {
            SteamWarm.onUdpEngineShutdown();
        }
    }

    // ---- Feature: LuaNorm -----------------------------------
    // Each of LuaPrecompiler and LuaCompiler is hooked only if its own pin matches.

    public static final class LuaLookupAdvice {
        /**
         * Advice that strips directories from LuaPrecompiler.lookup's first argument.
         */
        private LuaLookupAdvice() {
        }

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.Argument(value = 0, readOnly = false) String name) {
            if (name != null) {
                // Taking the later of the two separators handles mixed paths: "a\\b/c.lua" becomes
                // "c.lua". With neither separator, index is -1 and the name is left as is. A
                // trailing separator yields an empty name.
                int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                if (index >= 0) {
                    name = name.substring(index + 1);
                }
            }
        }
    }

    /**
     * The same stripping as LuaLookupAdvice, applied to the second argument of LuaCompiler.loadis.
     */
    public static final class LuaLoadisAdvice {
        private LuaLoadisAdvice() {
        }

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(@Advice.Argument(value = 1, readOnly = false) String name) {
            if (name != null) {
                int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                if (index >= 0) {
                    name = name.substring(index + 1);
                }
            }
        }
    }

    static void installLuaNorm(Instrumentation inst) {
        String lpActual = sha256(LP.replace('.', '/') + ".class");
        String lcActual = sha256(LC.replace('.', '/') + ".class");
        // Each class is judged on its own, so either can be hooked alone.
        boolean lpOk = LP_PIN.equals(lpActual);
        // Either the pinned or the stock LuaCompiler build is accepted.
        boolean lcOk = LC_PIN.equals(lcActual) || LC_PIN_STOCK.equals(lcActual);
        // The feature is skipped only when both classes are unrecognized.
        if (!lpOk && !lcOk) {
            luaNormState = "not installed (unrecognized LuaCompiler/LuaPrecompiler)";
            System.out.println("[ChadBootFast] lua normalization: " + luaNormState);
            return;
        }
        try {
            // Each type().transform() returns a new builder, so b is reassigned. At least one of
            // the two branches below always adds a type.
            AgentBuilder b = builder();
            if (lpOk) {
                b = b.type(ElementMatchers.named(LP))
                        .transform((bb, td, cl, m, pd) -> bb.visit(
                                Advice.to(LuaLookupAdvice.class).on(ElementMatchers.named("lookup")
                                        .and(ElementMatchers.takesArguments(2)))));
            }
            if (lcOk) {
                b = b.type(ElementMatchers.named(LC))
                        .transform((bb, td, cl, m, pd) -> bb.visit(
                                Advice.to(LuaLoadisAdvice.class).on(ElementMatchers.named("loadis")
                                        .and(ElementMatchers.takesArguments(3)))));
            }
            b.installOn(inst);
            // Shows which classes were hooked. For example, LuaPrecompiler alone gives "armed (LP
            // )" and both give "armed (LP LC)".
            luaNormState = "armed (" + (lpOk ? "LP " : "") + (lcOk ? "LC" : "") + ")";
            System.out.println("[ChadBootFast] lua normalization: " + luaNormState);
        } catch (Throwable t) {
            // installOn failures land here. Per-type errors reach only ERRORS through the
            // listener.
            luaNormState = "failed (" + t + ")";
            System.out.println("[ChadBootFast] lua normalization: " + luaNormState);
        }
    }

}
