package chad.kjit;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.returns;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.jar.asm.Handle;
import net.bytebuddy.jar.asm.Label;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.JavaModule;

import se.krka.kahlua.vm.KahluaThread;

/**
 * Java agent: instruments KahluaThread.call(int) with byte-buddy Advice
 * and rewrites the OP_CALL site in luaMainloop, so that compiled Lua
 * functions can run in place of interpreted ones.
 *
 *  1. premain() picks a backend: -Dchad.kjit.backend names one, else
 *     kjit.KJit (the KJitBackend adapter), appending kjit.jar to the
 *     system loader from -Dchad.kjit.jar or from next to this agent's
 *     jar when it is not already loadable. Without a translator nothing
 *     is installed.
 *  2. Loads the allow list (Policy), installs the transformation and
 *     sets Rt.ON according to whether it was applied.
 * The kill switch, a missing translator or any failure while
 * instrumenting leaves the game unchanged.
 */
public final class Agent {
    private Agent() {}

    static volatile String installState = "not installed";

    public static void premain(String agentArgs, Instrumentation inst) {
        if (Rt.killSwitch()) {
            Rt.log("off: kill switch (-Dchad.kjit=off or ~/Zomboid/chad-kjit.off); nothing installed");
            return;
        }
        Backend backend;
        try {
            backend = pickBackend(inst);
        } catch (Throwable t) {
            Rt.log("off: no translator (" + t + "); nothing installed");
            return;
        }
        // null means the translator jar is missing; pickBackend has already logged that.
        if (backend == null) return;
        // Backend and allow list are set before the transformation is installed, so a hooked call
        // never reaches Rt without them.
        Rt.configure(backend, Policy.load());
        try {
            // Retransformation cannot add fields or methods to an already loaded class, so class
            // format changes stay disabled. Inlined Advice and the call-site rewrite add neither.
            new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .disableClassFormatChanges()
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onTransformation(TypeDescription td, ClassLoader cl, JavaModule m,
                                                 boolean loaded, DynamicType dt) {
                        // Runs during installOn for an already loaded KahluaThread, or later when
                        // the class first loads.
                        installState = "installed";
                        Rt.ON = true;
                        Rt.log("Advice + OP_CALL hook applied to " + td.getName() + " (already loaded: " + loaded + ")");
                    }
                    @Override
                    public void onError(String name, ClassLoader cl, JavaModule m, boolean loaded, Throwable t) {
                        // Also reached when OpCallRewrite throws on an unexpected luaMainloop
                        // shape; the class is then left unchanged.
                        installState = "failed: " + t;
                        Rt.ON = false;
                        Rt.log("NOT applied to " + name + ": " + t + " -> off");
                    }
                })
                .type(named("se.krka.kahlua.vm.KahluaThread"))
                .transform((builder, td, cl, m, pd) -> builder
                    .visit(Advice.to(CallAdvice.class)
                        .on(named("call").and(takesArguments(int.class)).and(returns(int.class))))
                    .visit(new AsmVisitorWrapper.ForDeclaredMethods()
                        .invokable(named("luaMainloop"), new OpCallRewrite())))
                .installOn(inst);
            // The listener has already run here if KahluaThread was loaded before installOn.
            // Otherwise the state still reads "not installed" and the hook waits until the class
            // loads.
            if ("not installed".equals(installState)) installState = "waiting for KahluaThread to load";
            // Armed unless the listener has already reported an error; a later onTransformation or
            // onError sets Rt.ON again.
            Rt.ON = !installState.startsWith("failed");
            Rt.log((Rt.ON ? "armed" : "not armed (" + installState + ")")
                + ": backend " + backend.name()
                + ", threshold " + Rt.threshold
                + ", allow list " + Rt.policy.source
                + " (" + Rt.policy.rules.size() + " rules"
                + (Rt.policy.all ? ", all files" : "") + ")"
                + (Rt.opcallOn ? "" : ", OP_CALL entry off"));
        } catch (Throwable t) {
            Rt.ON = false;
            Rt.log("not installed: " + t);
        }
    }

    /**
     * -Dchad.kjit.backend=<class> names any other backend that is
     * already on the system classloader. Otherwise kjit.KJit is used;
     * if it is not loadable yet, kjit.jar is taken from
     * -Dchad.kjit.jar or from the directory of this agent's jar and
     * appended to the system classloader. Returns null when that jar
     * does not exist.
     */
    static Backend pickBackend(Instrumentation inst) throws Exception {
        String name = System.getProperty("chad.kjit.backend");
        // The named class needs a public no-argument constructor and must implement Backend. Any
        // failure propagates to premain, which then installs nothing.
        if (name != null) return (Backend) Class.forName(name).getConstructor().newInstance();
        try {
            // initialize=false only probes for the class, without running its static initializer.
            Class.forName("kjit.KJit", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            String path = System.getProperty("chad.kjit.jar");
            if (path == null) {
                File here = new File(Agent.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI());
                // By default, kjit.jar sits in the same directory as the jar this class was loaded
                // from.
                path = new File(here.getParentFile(), "kjit.jar").getPath();
            }
            if (!new File(path).isFile()) {
                Rt.log("off: translator jar not found (" + path + "); nothing installed");
                return null;
            }
            inst.appendToSystemClassLoaderSearch(new JarFile(path));
        }
        // KJitBackend refers to kjit classes, so it is constructed only once they are resolvable,
        // either already present or just appended.
        return new KJitBackend();
    }

    /**
     * skipOn = NON_DEFAULT: enter returns Rt.call(...) + 1, so when Rt.call
     * returns anything but -1 the body is skipped and exit makes that value
     * the method's return (-1 -> 0 -> the interpreted call() runs).
     */
    public static final class CallAdvice {
        private CallAdvice() {}

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static int enter(@Advice.This Object self, @Advice.Argument(0) int nArgs) {
            // Shifted by one so that Rt.call's -1 (not handled) becomes 0, the only value that
            // lets the original body run. Example: Rt.call returns 2, so enter returns 3, the body
            // is skipped and exit sets the result to 2.
            return Rt.call((KahluaThread) self, nArgs) + 1;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter int skipped, @Advice.Return(readOnly = false) int returned) {
            // skipped is 0 only when the body ran; its own return value is then kept.
            if (skipped != 0) returned = skipped - 1;
        }
    }

    /**
     * Rewrites luaMainloop at the OP_CALL site: after the result of
     * prepareMetatableCall is stored into a local, the next
     *   aload callable; instanceof LuaClosure
     * becomes
     *   callable = Rt.opcall(callable, orig, this); aload callable; instanceof LuaClosure
     * where orig is the local passed to prepareMetatableCall.
     *
     * In the same method, ExceptionLogger.logException, then
     * KahluaThread.debugException, then KahluaThread.doStacktraceProper
     * are redirected to Rt.mlLog, Rt.mlDebug and Rt.mlStack.
     *
     * Any shape other than exactly one such site and exactly that
     * sequence of log calls throws, so the transformation is not applied.
     */
    static final class OpCallRewrite implements AsmVisitorWrapper.ForDeclaredMethods.MethodVisitorWrapper {
        static final String KT = "se/krka/kahlua/vm/KahluaThread";
        static final String LC = "se/krka/kahlua/vm/LuaClosure";
        /**
         * Written only in visitEnd after both checks pass, so it only ever becomes 1.
         */
        static int sites; // set only if the instrumented method passed validation

        @Override
        public MethodVisitor wrap(TypeDescription td, MethodDescription md, MethodVisitor mv,
                                  Implementation.Context ic, TypePool tp, int writerFlags, int readerFlags) {
            return new MethodVisitor(Opcodes.ASM9, mv) {
                // state is 0 until prepareMetatableCall, 1 right after it (only the ASTORE of its
                // result may follow), 2 once that local is known, and 3 after the site is
                // rewritten. Only the first prepareMetatableCall and the first matching site are
                // used.
                int lastAload = -1, origVar = -1, callableVar = -1, state = 0, found = 0;
                int logSites = 0, logState = 0; // progress through the catch block's log calls
                boolean held = false; // the instanceof ALOAD is buffered one instruction (re-emit if not the site)
                // Every visitor except the store right after prepareMetatableCall calls this
                // first, so the original instruction order is kept.
                void flush() { if (held) { held = false; super.visitVarInsn(Opcodes.ALOAD, callableVar); } }
                @Override public void visitVarInsn(int opcode, int var) {
                    if (state == 1) { // right after prepareMetatableCall: only the store of its result may follow
                        if (opcode != Opcodes.ASTORE) throw new IllegalStateException("kjit: unexpected code after prepareMetatableCall");
                        callableVar = var; state = 2; super.visitVarInsn(opcode, var); return;
                    }
                    flush(); // a pending ALOAD didn't start a site -> plain instruction
                    if (state == 2 && opcode == Opcodes.ALOAD && var == callableVar) { held = true; return; } // wait to see whether the instanceof follows
                    // The held load above does not update lastAload, so origVar is the last ALOAD
                    // before prepareMetatableCall.
                    if (opcode == Opcodes.ALOAD) lastAload = var;
                    super.visitVarInsn(opcode, var);
                }
                @Override public void visitTypeInsn(int opcode, String type) {
                    if (held && opcode == Opcodes.INSTANCEOF && LC.equals(type)) { // insert: callable = Rt.opcall(callable, orig, this)
                        held = false;
                        super.visitVarInsn(Opcodes.ALOAD, callableVar); // callable
                        super.visitVarInsn(Opcodes.ALOAD, origVar);     // orig (the argument of prepareMetatableCall)
                        super.visitVarInsn(Opcodes.ALOAD, 0);           // this
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "chad/kjit/Rt", "opcall",
                            "(Ljava/lang/Object;Ljava/lang/Object;Lse/krka/kahlua/vm/KahluaThread;)Ljava/lang/Object;", false);
                        // The result is stored back into the callable's local, so the instanceof
                        // test and the rest of OP_CALL see what Rt.opcall returned.
                        super.visitVarInsn(Opcodes.ASTORE, callableVar);
                        super.visitVarInsn(Opcodes.ALOAD, callableVar);
                        // state 3 stops further matching, so later loads of the same local pass
                        // through untouched.
                        super.visitTypeInsn(opcode, type); found++; state = 3; return;
                    }
                    flush(); super.visitTypeInsn(opcode, type);
                }
                @Override public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                    flush();
                    if (state == 1) throw new IllegalStateException("kjit: unexpected call after prepareMetatableCall");
                    // The catch block's logging: logException, then debugException, then
                    // doStacktraceProper, each replaced by a static Rt method taking the
                    // same stack values.
                    if (opcode == Opcodes.INVOKESTATIC && "zombie/core/logger/ExceptionLogger".equals(owner)
                            && "logException".equals(name) && "(Ljava/lang/Throwable;)V".equals(desc)) {
                        // Same descriptor, so the Throwable already on the stack goes straight to
                        // Rt.mlLog. A second logException pushes logSites past 1 and the method is
                        // rejected.
                        logSites++; logState = 1; super.visitMethodInsn(Opcodes.INVOKESTATIC, "chad/kjit/Rt", "mlLog", desc, false); return;
                    }
                    if (logState == 1 && opcode == Opcodes.INVOKEVIRTUAL && KT.equals(owner) && "debugException".equals(name)) {
                        // The virtual call's receiver becomes the static method's first argument,
                        // so the stack layout is unchanged. This only matches directly after
                        // logException, and doStacktraceProper only matches after this.
                        logState = 2; super.visitMethodInsn(Opcodes.INVOKESTATIC, "chad/kjit/Rt", "mlDebug", "(Lse/krka/kahlua/vm/KahluaThread;Ljava/lang/Throwable;)V", false); return;
                    }
                    if (logState == 2 && opcode == Opcodes.INVOKEVIRTUAL && KT.equals(owner) && "doStacktraceProper".equals(name)) {
                        logState = 3; super.visitMethodInsn(Opcodes.INVOKESTATIC, "chad/kjit/Rt", "mlStack", "(Lse/krka/kahlua/vm/KahluaThread;Lse/krka/kahlua/vm/LuaCallFrame;)V", false); return;
                    }
                    // The original call is emitted before the prepareMetatableCall check, so state
                    // 1 governs only the instruction after it.
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                    if (state == 0 && opcode == Opcodes.INVOKEVIRTUAL && KT.equals(owner) && "prepareMetatableCall".equals(name)) {
                        // Slot 0 holds this in an instance method, and -1 means no ALOAD was seen;
                        // either way there is no argument local to pass to Rt.opcall.
                        if (lastAload < 1) throw new IllegalStateException("kjit: prepareMetatableCall argument not a local");
                        origVar = lastAload; state = 1;
                    }
                }
                // any other instruction right after prepareMetatableCall means the shape is unexpected
                @Override public void visitInsn(int o) { flush(); blank(); super.visitInsn(o); }
                @Override public void visitIntInsn(int o, int v) { flush(); blank(); super.visitIntInsn(o, v); }
                @Override public void visitFieldInsn(int o, String ow, String n, String d) { flush(); blank(); super.visitFieldInsn(o, ow, n, d); }
                @Override public void visitJumpInsn(int o, Label l) { flush(); blank(); super.visitJumpInsn(o, l); }
                @Override public void visitLabel(Label l) { flush(); super.visitLabel(l); } // merge point: a held aload belongs to neither path
                @Override public void visitLdcInsn(Object o) { flush(); blank(); super.visitLdcInsn(o); }
                @Override public void visitIincInsn(int v, int i) { flush(); blank(); super.visitIincInsn(v, i); }
                @Override public void visitTableSwitchInsn(int a, int b, Label c, Label... d) { flush(); blank(); super.visitTableSwitchInsn(a, b, c, d); }
                @Override public void visitLookupSwitchInsn(Label d, int[] k, Label[] l) { flush(); blank(); super.visitLookupSwitchInsn(d, k, l); }
                @Override public void visitMultiANewArrayInsn(String d, int n) { flush(); blank(); super.visitMultiANewArrayInsn(d, n); }
                @Override public void visitInvokeDynamicInsn(String n, String d, Handle b, Object... a) { flush(); blank(); super.visitInvokeDynamicInsn(n, d, b, a); }
                // Frames and line numbers flush a held load but are accepted in state 1, since
                // they are not instructions.
                @Override public void visitFrame(int t, int nL, Object[] l, int nS, Object[] s) { flush(); super.visitFrame(t, nL, l, nS, s); }
                @Override public void visitLineNumber(int l, Label s) { flush(); super.visitLineNumber(l, s); }
                // Max locals is unchanged because the rewrite only reuses existing slots.
                @Override public void visitMaxs(int s, int l) { flush(); super.visitMaxs(s + 3, l); } // room for the three arguments of Rt.opcall
                @Override public void visitEnd() {
                    flush();
                    // Throwing here makes byte-buddy report onError, so Rt.ON is cleared and
                    // luaMainloop stays as it was.
                    if (found != 1) throw new IllegalStateException("kjit: OP_CALL site not found exactly once (" + found + ")");
                    // The logging calls must appear once and in full order; a partial sequence
                    // leaves logState below 3.
                    if (logSites == 1 && logState == 3) {
                        sites = found;
                        super.visitEnd();
                        return;
                    }
                    throw new IllegalStateException("kjit: luaMainloop catch block not as expected (" + logSites + "/" + logState + ")");
                }
                void blank() { if (state == 1) throw new IllegalStateException("kjit: unexpected code after prepareMetatableCall"); }
            };
        }
    }

}
