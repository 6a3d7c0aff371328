package chad.hordewaits;

import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.Label;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

/**
 * The simsnap edits: pzopt.SeparateBatch's FrameBatch.run call becomes SnapHook.runSnap, and
 * NetworkZombieSimulator's membership read of authoriseZombies answers from the batch snapshot.
 * All or nothing per class: unless every edit site is found exactly once the class stays stock.
 * No edit is known for pzopt.ShortWait (slack) or pzopt.CharDraw (pool); they stay stock.
 */
final class Patcher {
    private Patcher() {}

    static final String HOOK = "chad/hordewaits/SnapHook";
    static final String RUN_DESC = "(ILpzopt/FrameBatch$Runner;)Ljava/lang/Throwable;";
    static final String NZS = "zombie/popman/NetworkZombieSimulator";

    /**
     * Returns the very same {@code bytes} when the class stays stock, else the patched bytes; the
     * verdict goes to {@code report[0]}. No pin is known, so {@code fromResource} is not consulted.
     */
    static byte[] apply(String internalName, byte[] bytes, byte[] fromResource, String[] report) {
        String name = internalName.replace('/', '.');
        try {
            switch (internalName) {
                case "pzopt/SeparateBatch" -> {
                    byte[] out = separateBatch(bytes);
                    report[0] = name + ": patched (FrameBatch.run -> SnapHook.runSnap)";
                    return out;
                }
                case NZS -> {
                    String[] method = new String[1];
                    byte[] out = simulator(bytes, method);
                    report[0] = name + ": patched (" + method[0]
                            + " reads the batch snapshot while SnapHook.active)";
                    return out;
                }
                default -> {
                    report[0] = name + ": no edit is known for this class; left stock";
                    return bytes;
                }
            }
        } catch (IllegalStateException e) {
            report[0] = name + ": refused (" + e.getMessage() + "); left stock";
            return bytes;
        }
    }

    /** Swaps the one FrameBatch.run call for SnapHook.runSnap, which has the same shape. */
    static byte[] separateBatch(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        int[] sites = new int[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] ex) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, ex)) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String n, String d, boolean itf) {
                        if (op == Opcodes.INVOKESTATIC && owner.equals("pzopt/FrameBatch")
                                && n.equals("run") && d.equals(RUN_DESC)) {
                            sites[0]++;
                            owner = HOOK;
                            n = "runSnap";
                        }
                        super.visitMethodInsn(op, owner, n, d, itf);
                    }
                };
            }
        }, 0);
        if (sites[0] != 1)
            throw new IllegalStateException("FrameBatch.run calls found " + sites[0] + ", expected 1");
        return writer.toByteArray();
    }

    /**
     * Lays a prefix on the one instance method {@code (short) -> boolean} that reads
     * authoriseZombies and calls contains, before its lock:
     * if SnapHook.active, r = look(this, id) and r >= 0 is returned; r == -1 (already counted)
     * or not active (counted by stock()) runs the method's own locked read.
     */
    static byte[] simulator(byte[] bytes, String[] found) {
        ClassReader reader = new ClassReader(bytes);
        List<String> reads = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] ex) {
                if ((access & Opcodes.ACC_STATIC) != 0 || !desc.equals("(S)Z")) return null;
                return new MethodVisitor(Opcodes.ASM9) {
                    boolean field, contains;
                    @Override
                    public void visitFieldInsn(int op, String owner, String n, String d) {
                        if (op == Opcodes.GETFIELD && owner.equals(NZS) && n.equals("authoriseZombies"))
                            field = true;
                    }
                    @Override
                    public void visitMethodInsn(int op, String owner, String n, String d, boolean itf) {
                        if (n.equals("contains")) contains = true;
                    }
                    @Override
                    public void visitEnd() {
                        if (field && contains) reads.add(name);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (reads.size() != 1)
            throw new IllegalStateException("authoriseZombies reads by a short id found " + reads.size()
                    + ", expected 1");
        found[0] = reads.get(0);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                if ((access & Opcodes.ACC_STATIC) != 0 || !desc.equals("(S)Z") || !name.equals(found[0]))
                    return mv;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        Object[] locals = {NZS, Opcodes.INTEGER};
                        Label stock = new Label();
                        Label merge = new Label();
                        super.visitFieldInsn(Opcodes.GETSTATIC, HOOK, "active", "Z");
                        super.visitJumpInsn(Opcodes.IFEQ, stock);
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ILOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Short", "valueOf",
                                "(S)Ljava/lang/Short;", false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "look",
                                "(Ljava/lang/Object;Ljava/lang/Short;)I", false);
                        // 0 or 1 is the answer; -1 falls back to the locked read.
                        super.visitInsn(Opcodes.DUP);
                        super.visitJumpInsn(Opcodes.IFLT, merge);
                        super.visitInsn(Opcodes.IRETURN);
                        super.visitLabel(stock);
                        super.visitFrame(Opcodes.F_NEW, 2, locals, 0, new Object[0]);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "stock", "()V", false);
                        super.visitInsn(Opcodes.ICONST_M1);
                        // Both fallbacks meet with one int on the stack, so the original first
                        // instruction gets no new frame (it may carry its own).
                        super.visitLabel(merge);
                        super.visitFrame(Opcodes.F_NEW, 2, locals, 1, new Object[]{Opcodes.INTEGER});
                        super.visitInsn(Opcodes.POP);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }
}
