package chad.jcall;

import java.io.File;
import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Label;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;
import java.util.Map;

/*
 * The javaagent. At JVM startup (premain), after verifying that the pinned classes are
 * byte-identical to the ones this build was tested against, it prefix-patches exactly
 * LuaJavaInvoker.call and kjit.RT.javaCall so that they first call chad.jcall.JCall.call/compiled.
 * Anything other than an exact pin match makes it log, do nothing and keep the original logic.
 */
public final class Agent {

    private Agent() {
    }

    static final String INVOKER = "se/krka/kahlua/integration/expose/LuaJavaInvoker";
    static final String RT = "kjit/RT";

    /** SHA-256 of each class file that must match the tested build, read through the system class loader. */
    static final Map<String, String> PINS = Map.ofEntries(
            Map.entry(INVOKER, "2c431080d2ce2b94966012e982e64b6d66cd1ae67af2eccd23e163fdfea24457"),
            // expose api: the call helper and the argument/return carriers used by LuaJavaInvoker
            Map.entry("se/krka/kahlua/integration/expose/caller/MethodCaller", "4852c7f29e228b51202ec34f2ac2402c9a2f796a46b26d8b67d2d4fd60f4e7c8"),
            Map.entry("se/krka/kahlua/integration/expose/MethodArguments", "33890899aaba68c9ca6aed819cb7fef44d00e938d77b5d671ea6a6a8086977e8"),
            Map.entry("se/krka/kahlua/integration/expose/ReturnValues", "86f6b0016d1f946f5faf1ae2fcf50c58da2de547788eb76b3a0ed69551cd40c7"),
            // converters
            Map.entry("se/krka/kahlua/converter/KahluaConverterManager", "d2293d6b953c17d3e9f7849b3403a35fc04ec5a76f8d138d8fbd778f5accd15c"),
            Map.entry("zombie/Lua/KahluaNumberConverter", "7aafa6a4dafae18150c72fdd4ad58e596d87eb97cbad51d2e29eb82532af8958"),
            Map.entry("zombie/Lua/KahluaArrayConverter", "22d881d4dc44342cf6971e684ebba6d742a77a83ccd28a746a2b302df0c878e3"),
            // the VM thread
            Map.entry("se/krka/kahlua/vm/KahluaThread", "25f4c0dea91800dcb3fadd3d482ed5f7d5cf17908bf167afd308b85c99856bb6"));

    static final String RT_PIN = "b1a0800bf4cdccdbda48c847456efe7c93e64b84ec8125f94704efdd2779ed9e";

    /** Install state, reported in the log and the status file. */
    static volatile String state = "not installed";
    /**
     * Volatile because the transformer and the status thread read these without locking.
     * rtHooked: the prefix is on kjit.RT (rtDone is also set when its pin refused it).
     */
    static volatile boolean invokerDone, rtDone, rtHooked;

    static void log(String message) {
        System.out.println("[ChadJavaCall] " + message);
    }

    /** Kill switch: -Dchad.jcall=off (or false) or the file ~/Zomboid/chad-jcall.off. Checked once, at startup. */
    static boolean killSwitch() {
        String property = System.getProperty("chad.jcall");
        // The property comparison is case-sensitive, so "OFF" does not trip the switch.
        return "off".equals(property) || "false".equals(property)
                || new File(System.getProperty("user.home"), "Zomboid/chad-jcall.off").exists();
    }

    /** SHA-256 of a class file's bytes as found as a resource on the loader, "missing" or "error ..." otherwise. */
    static String sha(ClassLoader loader, String name) {
        // A null loader falls back to the system class loader.
        try (InputStream in = (loader != null ? loader : ClassLoader.getSystemClassLoader()).getResourceAsStream(name + ".class")) {
            if (in == null) {
                return "missing";
            }
            // 32 digest bytes become 64 lowercase hex characters, the same form as the pins.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        } catch (Exception e) {
            return "error " + e;
        }
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            if (killSwitch()) {
                log("off: kill switch (-Dchad.jcall=off or ~/Zomboid/chad-jcall.off); nothing installed");
                return;
            }
            // every pinned class must be byte-identical to the tested build
            ClassLoader app = ClassLoader.getSystemClassLoader();
            for (Map.Entry<String, String> pin : PINS.entrySet()) {
                String sha = sha(app, pin.getKey());
                if (!sha.equals(pin.getValue())) {
                    log("off: " + pin.getKey() + " differs from the tested build (sha256 " + sha + "); nothing installed");
                    return;
                }
            }
            // Force-init JCall before any hook is installed; init errors propagate to the catch below.
            Class.forName("chad.jcall.JCall", true, Agent.class.getClassLoader());
            // A null LOG_EXC is treated as incomplete initialization.
            if (JCall.LOG_EXC == null) {
                throw new IllegalStateException("JCall init");
            }
            inst.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redef, ProtectionDomain pd, byte[] bytes) {
                    // Once a hook is applied, this transformer passes that class through
                    // unchanged.
                    if (INVOKER.equals(name) && !invokerDone) {
                        return patch(loader, name, bytes, "call", "(Lse/krka/kahlua/vm/LuaCallFrame;I)I", false);
                    }
                    if (RT.equals(name) && !rtDone) {
                        // RT is hashed through the loader that is defining it rather than the
                        // system loader used for PINS. A mismatch disables only the compiled-call
                        // hook; the interpreter hook is unaffected.
                        String sha = sha(loader, RT);
                        if (!sha.equals(RT_PIN)) {
                            log("compiled-call entry off: " + RT + " differs from the tested translator (sha256 " + sha + ")");
                            // Marked done so later loads of RT are passed through without hashing
                            // or logging again.
                            rtDone = true;
                            return null;
                        }
                        return patch(loader, name, bytes, "javaCall",
                                "(Lse/krka/kahlua/vm/KahluaThread;Lse/krka/kahlua/vm/JavaFunction;Lkjit/Res;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;)I", true);
                    }
                    return null;
                }
            }, true);

            // Target classes that are already loaded are retransformed; on failure they stay stock.
            for (Class<?> loaded : inst.getAllLoadedClasses()) {
                String name = loaded.getName();
                // Class.getName uses dotted names, while the transformer receives slash-separated
                // internal names.
                if (name.equals("se.krka.kahlua.integration.expose.LuaJavaInvoker") || name.equals("kjit.RT")) {
                    try {
                        inst.retransformClasses(loaded);
                    } catch (Throwable t) {
                        log("retransform " + name + " failed: " + t + " (stays stock)");
                    }
                }
            }
            // JCall's initialiser has loaded LuaJavaInvoker, so it is patched by now or stays stock.
            state = invokerDone ? "installed" : "LuaJavaInvoker stays stock";
            log(state + "; " + JCall.stats());
            Status.start();
        } catch (Throwable t) {
            // Any failure, including one after the transformer was added, leaves JCall disabled.
            // A JCall whose initialiser failed can't be touched again, and nothing calls it.
            try {
                JCall.enabled = false;
            } catch (LinkageError e) {
                // JCall never initialised
            }
            log("off: " + t + "; nothing installed");
        }
    }

    static byte[] patch(ClassLoader loader, final String name, byte[] bytes, final String method, final String desc, final boolean compiled) {
        try {
            // Resolve the class hierarchy from the defining loader's class files, falling back to the default resolver.
            ClassFile cf = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                    ClassHierarchyResolver.ofResourceParsing(
                            loader != null ? loader : ClassLoader.getSystemClassLoader())
                            .orElse(ClassHierarchyResolver.defaultResolver())));
            ClassModel model = cf.parse(bytes);

            // A one-element array so the anonymous transform can count. atStart runs once per
            // matched method body, so zero means the method was not found and two or more means
            // the filter was ambiguous.
            int[] hits = {0}; // exactly one method must match, otherwise the class stays stock
            CodeTransform prefix = new CodeTransform() {
                @Override
                public void accept(CodeBuilder b, CodeElement e) {
                    b.with(e);
                }

                @Override
                public void atStart(CodeBuilder b) {
                    hits[0]++;
                    ClassDesc j = ClassDesc.of("chad.jcall.JCall");
                    if (!compiled) {
                        // Instance method: slot 0 is the invoker itself, slot 1 the call frame,
                        // slot 2 the int argument.
                        b.aload(0).aload(1).iload(2).invokestatic(j, "call",
                                MethodTypeDesc.ofDescriptor("(Lse/krka/kahlua/integration/expose/LuaJavaInvoker;Lse/krka/kahlua/vm/LuaCallFrame;I)I"));
                    } else {
                        // pass all nine parameters (slots 0..8) of the static javaCall through unchanged
                        b.aload(0).aload(1).aload(2).iload(3).aload(4).aload(5).aload(6).aload(7).aload(8)
                                .invokestatic(j, "compiled", MethodTypeDesc.ofDescriptor(desc));
                    }
                    // a non-negative result is returned directly; a negative one falls through to the original body
                    Label miss = b.newLabel();
                    // The JCall result is duplicated so one copy can be tested and the other
                    // returned. A negative value jumps to miss, where the leftover copy is popped
                    // so the original body starts with the empty operand stack it was compiled
                    // for.
                    b.dup().iflt(miss).ireturn().labelBinding(miss);
                    b.pop();
                }
            };
            ClassTransform gated = ClassTransform.transformingMethodBodies(
                    mm -> mm.methodName().equalsString(method) && mm.methodType().equalsString(desc),
                    prefix);
            byte[] out = cf.transformClass(model, gated);
            // Returning null hands back no bytes, so the class is defined exactly as received.
            if (hits[0] != 1) {
                log(name + "." + method + ": expected exactly 1 method, found " + hits[0] + " (stays stock)");
                return null;
            }
            if (compiled) {
                rtDone = rtHooked = true;
            } else {
                invokerDone = true;
            }
            state = "installed";
            log("prefix applied to " + name + "." + method + (compiled ? " (compiled calls)" : " (interpreter calls)"));
            return out;
        } catch (Throwable t) {
            log(name + "." + method + ": transform failed: " + t + " (stays stock)");
            return null;
        }
    }

    /**
     * Background status writer (counters + state) at lowest priority to ~/Zomboid/chad-jcall-status.txt.
     */
    static final class Status implements Runnable {
        static void start() {
            Thread t = new Thread(new Status(), "ChadJavaCall-status");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        @Override
        public void run() {
            // Every write is guarded so no exception escapes the daemon; interruption ends it.
            Path out = Path.of(System.getProperty("user.home"), "Zomboid", "chad-jcall-status.txt");
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    // Without the Zomboid directory nothing is written; the loop still sleeps a
                    // minute and checks again.
                    if (Files.isDirectory(out.getParent())) {
                        Files.writeString(out, "on=" + JCall.enabled + " state=" + state
                                + " interpreterHook=" + invokerDone
                                + " compiledHook=" + rtHooked
                                + " " + JCall.stats() + "\n");
                    }
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable ignored) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
