/*
 * Rewrites one class's bytecode so that its static call method first asks a hook whether to run.
 * apply allows the rewrite only when a SHA-256 hex digest of the supplied bytes, or of a resource
 * copy, equals PIN. It then delegates to patch and turns any failure into the unchanged input plus
 * a status message. patch streams the class through an ASM visitor chain into a ClassWriter,
 * counting matching methods and existing Hook calls in a shared array, and checks both counts only
 * after the whole class is visited.
 */
package chad.zgate;

import java.security.MessageDigest;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.Label;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

/**
 * Inserts a call to {@code chad.zgate.Hook.enter} at the start of the static
 * {@code call} method of {@code LuaEventProfile}, guarded by a SHA-256 pin of
 * the expected class bytes.
 */
public final class Patcher {
    public static final String TARGET = "pzopt/LuaEventProfile";
    /**
     * The target takes four reference parameters and returns void. The injected code loads slots 0
     * to 3 and exits with a plain RETURN, which fits only a void method.
     */
    static final String DESC = "(Lse/krka/kahlua/integration/LuaCaller;Lse/krka/kahlua/vm/LuaClosure;[Ljava/lang/Object;Ljava/lang/String;)V";
    static final String HOOK = "chad/zgate/Hook";
    /**
     * The first two parameters are Object, so the LuaCaller and LuaClosure arguments pass without
     * casts. The boolean result is what IFEQ tests.
     */
    static final String ENTER = "(Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)Z";
    public static final String PIN = "c1c7b72251a30f62d91e5b4c3a41819c6de34152e830178a3ca63fc5387e3fbc";

    private Patcher() {
    }

    public static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            // The "%02x" format writes each byte as two lowercase digits, negative bytes as their
            // unsigned value, so 32 digest bytes give the 64 characters compared against PIN.
            for (byte d : digest) hex.append(String.format("%02x", d));
            return hex.toString();
        } catch (Exception e) {
            // The checked exception from MessageDigest is rethrown unchecked, so callers need no
            // handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Patches the given class bytes when either they or the resource copy
     * match the pin; otherwise, or when patching fails, returns them unchanged.
     * A description of the outcome is written to {@code status[0]}.
     */
    public static byte[] apply(byte[] jarBytes, byte[] fromResource, String[] status) {
        String jarDigest = sha256(jarBytes);
        boolean jarPinned = jarDigest.equals(PIN);
        // Patching goes ahead if the supplied bytes match, or if they don't but the resource copy
        // does. A null resource counts as no match.
        if (!jarPinned
                && (fromResource == null || !sha256(fromResource).equals(PIN))) {
            status[0] = "LuaEventProfile differs from the pinned build " + PIN.substring(0, 12)
                    + " (" + jarDigest.substring(0, 12) + "); left stock";
            return jarBytes;
        }
        try {
            // status needs at least one slot; every path writes status[0].
            byte[] out = patch(jarBytes);
            status[0] = "patched pzopt.LuaEventProfile.call (pin " + PIN.substring(0, 12)
                    + (jarPinned ? "" : "; supplied bytes " + jarDigest.substring(0, 12)
                    + " are not the file, the resource is the pin and the edit site is intact") + ")";
            return out;
        } catch (Throwable t) {
            status[0] = "LuaEventProfile refused (" + t.getMessage() + "); left stock";
            return jarBytes;
        }
    }

    /**
     * Lay the probe at the top of the one call: if the hook returns false the
     * method returns at once. Fails unless exactly one target exists and no
     * Hook call is already present.
     */
    public static byte[] patch(byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        // COMPUTE_MAXS resizes the stack for the four added pushes. Frames are not computed, which
        // is why visitCode emits one itself.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // Slot 0 counts matching methods and slot 1 counts Hook calls in any method. An array lets
        // the anonymous visitors update the counts.
        int[] targets = new int[2];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                // Name, descriptor and the static flag must all match; a non-static method with
                // the same signature is not counted.
                final boolean target = name.equals("call") && desc.equals(DESC)
                        && (access & Opcodes.ACC_STATIC) != 0;
                if (target) targets[0]++;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (!target) return;
                        Label run = new Label();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitVarInsn(Opcodes.ALOAD, 2);
                        super.visitVarInsn(Opcodes.ALOAD, 3);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "enter", ENTER, false);
                        // When enter returns false (zero), IFEQ jumps past the RETURN into the
                        // original body. When it returns true, execution falls through to RETURN
                        // and the method ends without running.
                        super.visitJumpInsn(Opcodes.IFEQ, run);
                        super.visitInsn(Opcodes.RETURN);
                        super.visitLabel(run);
                        // The branch target needs a stack map frame: the four parameter types as
                        // locals and an empty stack. F_NEW needs every frame expanded, hence
                        // EXPAND_FRAMES.
                        super.visitFrame(Opcodes.F_NEW, 4,
                                new Object[]{"se/krka/kahlua/integration/LuaCaller",
                                        "se/krka/kahlua/vm/LuaClosure",
                                        "[Ljava/lang/Object;", "java/lang/String"}, 0, new Object[0]);
                    }

                    @Override
                    public void visitMethodInsn(int op, String owner, String n, String d,
                                                boolean itf) {
                        // The injected enter call goes straight to super and bypasses this
                        // override, so only Hook calls already in the class are counted.
                        if (owner.equals(HOOK)) targets[1]++;
                        super.visitMethodInsn(op, owner, n, d, itf);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // On failure the writer's rewritten output is discarded.
        if (targets[0] != 1) throw new IllegalStateException(
                "call" + DESC + " found " + targets[0] + " times, expected 1");
        if (targets[1] != 0) throw new IllegalStateException(
                "already patched (" + targets[1] + " Hook calls)");
        return writer.toByteArray();
    }
}
