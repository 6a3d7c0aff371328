/*
 * Rewrites the bytecode of pzopt/ActionEval so that, in submit and cleanSubmitOk, the branch
 * guarded by the static boolean GameClient.client is taken only when the zombie is also remote.
 * apply chooses which bytes to rewrite: the JVM-supplied bytes when they hash to the pin, else a
 * reference copy that hashes to the pin and has identical instruction streams, else a dynamic
 * attempt on whichever of the two fits. patch runs an ASM ClassReader through a visitor that wraps
 * only those two methods in a Gate; the Gates share an int array that patch checks afterwards.
 * sameCode compares classes through streams, which turns each method into a list of instruction
 * strings with jump targets resolved to positions.
 */
package chad.mpeval;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.Handle;
import net.bytebuddy.jar.asm.Label;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

/**
 * Patches the GameClient.client gate in pzopt.ActionEval's submit and
 * cleanSubmitOk.
 *
 * In each method the GETSTATIC GameClient.client ; IFNE pair is rewritten so
 * that the client branch is taken only for remote zombies; owned zombies on a
 * client follow the non-client path. submit() additionally counts each remote
 * zombie taking the client branch in Stats.remote.
 *
 * The patch is refused (bytes left stock) unless each method contains exactly
 * one such pair.
 */
public final class Patcher {

    private Patcher() { }

    /**
     * Internal, slash-separated name; substring(6) drops the "pzopt/" prefix for messages, and
     * Agent swaps the slashes for dots to match loaded Class names.
     */
    public static final String TARGET = "pzopt/ActionEval";
    /** SHA-256 of the pinned ActionEval.class. */
    public static final String PIN =
            "3a0f78587aaee1ee238360a361e30cb7ec629d5890331b647bd076240eb8d15d";

    /**
     * ASM internal names for the owners and types that the Gate matches and emits.
     */
    static final String CLIENT    = "zombie/network/GameClient";
    static final String ZOMBIE    = "zombie/characters/IsoZombie";
    static final String CHARACTER = "zombie/characters/IsoGameCharacter";
    static final String STATS     = "chad/mpeval/Stats";

    /** Override of the local slot holding the zombie in submit; -1 uses slot 2. */
    static int debugSlot = -1;

    /**
     * Lowercase hex, two digits per byte: a digest byte 0x0a becomes "0a", so the result is always
     * 64 characters.
     */
    public static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Without a reference copy, the pinned-jar path is skipped, and the dynamic path rewrites
     * classBytes.
     */
    public static byte[] apply(byte[] classBytes, String pin, String[] status) {
        return apply(classBytes, null, pin, status);
    }

    /**
     * Patches classBytes when they hash to the pin. Otherwise, when jarBytes
     * hash to the pin and have the same code as classBytes, patches jarBytes.
     * Failing both, patches dynamically (jarBytes if their code matches,
     * else classBytes).
     *
     * @param jarBytes reference copy of the class, or null
     * @return the patched bytes, or classBytes when left stock; verdict in status[0]
     */
    public static byte[] apply(byte[] classBytes, byte[] jarBytes, String pin, String[] status) {
        // Computed once; its first 12 hex characters appear in each success message.
        String hash = sha256(classBytes);
        if (hash.equals(pin)) {
            try {
                byte[] out = patch(classBytes);
                status[0] = "ChadMpEval: patched pzopt." + TARGET.substring(6)
                        + " submit + cleanSubmitOk (pin " + hash.substring(0, 12) + ")";
                return out;
            } catch (Throwable t) {
                status[0] = "ChadMpEval: patch failed (" + t + "); left stock";
                return classBytes;
            }
        }
        // When the reference copy matches the pin but its code differs, control falls through to
        // the dynamic path, where sameCode is false again, so classBytes is rewritten. If sameCode
        // throws, the bytes stay stock.
        if (jarBytes != null && sha256(jarBytes).equals(pin)) {
            try {
                if (sameCode(classBytes, jarBytes)) {
                    byte[] out = patch(jarBytes);
                    status[0] = "ChadMpEval: patched pzopt." + TARGET.substring(6)
                            + " submit + cleanSubmitOk (pin " + pin.substring(0, 12)
                            + "; JVM-supplied bytes " + hash.substring(0, 12)
                            + " have the pinned build's code)";
                    return out;
                }
            } catch (Throwable t) {
                status[0] = "ChadMpEval: patch failed (" + t + "); left stock";
                return classBytes;
            }
        }
        try {
            // An exception from sameCode or patch lands in the catch below, so a failed dynamic
            // attempt always returns the untouched classBytes; its message may read, for example,
            // "gates replaced: submit=0 cleanSubmitOk=1".
            byte[] out = patch(jarBytes != null && sameCode(classBytes, jarBytes)
                    ? jarBytes : classBytes);
            status[0] = "ChadMpEval: dynamically patched pzopt." + TARGET.substring(6)
                    + " submit + cleanSubmitOk (unpinned build " + hash.substring(0, 12) + ")";
            return out;
        } catch (Throwable t) {
            status[0] = "ChadMpEval: ActionEval differs from pinned build and dynamic patch failed ("
                    + (t.getMessage() != null ? t.getMessage() : t.toString()) + "); left stock";
            return classBytes;
        }
    }

    /**
     * Rewrites the client gate in submit and cleanSubmitOk.
     *
     * @return rewritten bytes; throws unless both gates were replaced
     */
    public static byte[] patch(byte[] classBytes) {
        // Flag 0 computes neither frames nor max stack. The inserted code holds at most one extra
        // value where GETSTATIC already pushed one, and it uses no new local, so the original
        // maxima still hold; frames come from EXPAND_FRAMES plus the F_NEW frame Gate writes.
        ClassReader reader = new ClassReader(classBytes);
        ClassWriter writer = new ClassWriter(0);
        // Index 0 counts rewrites in submit and index 1 in cleanSubmitOk; each Gate receives its
        // index.
        int[] replaced = new int[2];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                // Matching by name and descriptor leaves overloads with other descriptors
                // untouched. The frame locals for submit are slot 0 the character, slot 1 the
                // boolean (typed INTEGER by the verifier) and slot 2 the zombie.
                if (name.equals("submit")
                        && desc.equals("(L" + CHARACTER + ";Z)Z")) {
                    int zombieSlot = debugSlot >= 0 ? debugSlot : 2;
                    return new Gate(mv, zombieSlot, /*count*/ true,
                            new Object[]{CHARACTER, Opcodes.INTEGER, ZOMBIE}, replaced, 0);
                }
                // The frame for cleanSubmitOk holds only the zombie, in slot 0.
                if (name.equals("cleanSubmitOk")
                        && desc.equals("(L" + ZOMBIE + ";)Z")) {
                    return new Gate(mv, /*zombieSlot*/ 0, /*count*/ false,
                            new Object[]{ZOMBIE}, replaced, 1);
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        // Catches both a missing gate (0) and a repeated one (2 or more), since Gate adds one per
        // rewritten pair; apply turns the exception into a "left stock" verdict.
        if (replaced[0] != 1 || replaced[1] != 1) {
            throw new IllegalStateException("gates replaced: submit=" + replaced[0]
                    + " cleanSubmitOk=" + replaced[1]);
        }
        return writer.toByteArray();
    }

    /**
     * Rewrites GETSTATIC GameClient.client ; IFNE L into
     * GETSTATIC GameClient.client ; IFEQ N ; ALOAD z ; INVOKEVIRTUAL isRemoteZombie ;
     * then, when counting, IFEQ N ; Stats.countRemote() ; GOTO L, otherwise IFNE L ;
     * followed by N: with a full frame of the given locals.
     */
    static final class Gate extends MethodVisitor {
        /**
         * zslot is the local index loaded as the IsoZombie receiver; locals is the complete local
         * layout declared at the inserted label; done and idx point at this method's shared
         * counter.
         */
        private final int zslot;
        private final boolean count;
        private final Object[] locals;
        private final int[] done;
        private final int idx;
        /**
         * True only while the most recently visited instruction was the GETSTATIC of
         * GameClient.client.
         */
        private boolean afterGet;
        private int replaced;

        Gate(MethodVisitor mv, int zslot, boolean count,
             Object[] locals, int[] done, int idx) {
            super(Opcodes.ASM9, mv);
            this.zslot = zslot;
            this.count = count;
            this.locals = locals;
            this.done = done;
            this.idx = idx;
        }

        @Override
        public void visitFieldInsn(int op, String owner, String name, String desc) {
            super.visitFieldInsn(op, owner, name, desc);
            // Reassigned on every field instruction, so any other field access between the load
            // and the jump clears the match.
            afterGet = op == Opcodes.GETSTATIC && owner.equals(CLIENT)
                    && name.equals("client") && desc.equals("Z");
        }

        @Override
        public void visitJumpInsn(int op, Label label) {
            // Only an IFNE directly after the client load is rewritten.
            if (afterGet && op == Opcodes.IFNE) {
                // Traced flows: client false → IFEQ jumps to the gate label, the old fall-through
                // path. Client true with an owned zombie → isRemoteZombie gives 0 and reaches the
                // gate as well. Client true with a remote zombie → counted (submit only) and sent
                // to the original target L.
                afterGet = false;
                Label gate = new Label();
                super.visitJumpInsn(Opcodes.IFEQ, gate); // not a client => fall through
                // The INVOKEVIRTUAL verifies only when this slot holds an IsoZombie at this point,
                // which the frame written below also declares.
                super.visitVarInsn(Opcodes.ALOAD, zslot);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ZOMBIE,
                        "isRemoteZombie", "()Z", false);
                if (count) {
                    super.visitJumpInsn(Opcodes.IFEQ, gate);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, STATS,
                            "countRemote", "()V", false);
                    // GOTO is needed because countRemote leaves nothing to test, so the jump to
                    // the client branch becomes unconditional once the remote test has passed.
                    super.visitJumpInsn(Opcodes.GOTO, label);
                } else {
                    super.visitJumpInsn(Opcodes.IFNE, label); // remote => original client branch
                }
                // The label is a branch target, so a frame must be written here. It declares an
                // empty operand stack and exactly the given locals, which matches the method only
                // where nothing else is on the stack and no other locals are live.
                super.visitLabel(gate);
                super.visitFrame(Opcodes.F_NEW, locals.length, locals, 0, new Object[0]);
                // Updates the shared counter that patch checks for exactly one rewrite per method.
                done[idx]++;
                replaced++;
                return;
            }
            // Any other jump, including IFEQ straight after the client load, passes through
            // unchanged and ends the pairing.
            afterGet = false;
            super.visitJumpInsn(op, label);
        }

        /** Any other instruction breaks the load/jump pairing. */
        @Override public void visitInsn(int op) { afterGet = false; super.visitInsn(op); }
        @Override public void visitIntInsn(int op, int operand) {
            afterGet = false;
            super.visitIntInsn(op, operand);
        }
        @Override public void visitVarInsn(int op, int var) { afterGet = false; super.visitVarInsn(op, var); }
        @Override public void visitTypeInsn(int op, String type) {
            afterGet = false;
            super.visitTypeInsn(op, type);
        }
        @Override public void visitMethodInsn(int op, String owner, String name,
                                              String desc, boolean itf) {
            afterGet = false;
            super.visitMethodInsn(op, owner, name, desc, itf);
        }
        @Override public void visitInvokeDynamicInsn(String name, String desc,
                                                     Handle handle, Object... args) {
            afterGet = false;
            super.visitInvokeDynamicInsn(name, desc, handle, args);
        }
        @Override public void visitLdcInsn(Object value) {
            afterGet = false;
            super.visitLdcInsn(value);
        }
        @Override public void visitIincInsn(int var, int incr) {
            afterGet = false;
            super.visitIincInsn(var, incr);
        }
        /**
         * A label between the load and the jump may be a branch target, so the two no longer count
         * as adjacent.
         */
        @Override public void visitLabel(Label label) {
            afterGet = false;
            super.visitLabel(label);
        }
    }

    /** True when the two classes' instruction streams are identical. */
    public static boolean sameCode(byte[] a, byte[] b) {
        // TreeMap equality compares keys and per-method lists element by element. Debug info and
        // frames are skipped, so differing line numbers or local-variable names do not make two
        // classes differ.
        return streams(a).equals(streams(b));
    }

    /**
     * Only methods are recorded; fields, annotations and class attributes do not take part in the
     * comparison.
     */
    static Map<String, List<String>> streams(byte[] bytes) {
        TreeMap<String, List<String>> out = new TreeMap<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] ex) {
                List<String> list = new ArrayList<>();
                // The key includes the access flags, so a method whose modifiers changed counts as
                // different code.
                out.put(name + desc + " acc=" + access, list);
                return new MethodVisitor(Opcodes.ASM9) {
                    // A label maps to the index the next instruction will take; an identity map is
                    // used because Label objects do not override equality.
                    final Map<Label, Integer> pos = new IdentityHashMap<>();
                    final List<Object[]> jumps = new ArrayList<>();

                    @Override public void visitLabel(Label l) { pos.put(l, list.size()); }
                    @Override public void visitInsn(int op) { list.add("i" + op); }
                    @Override public void visitIntInsn(int op, int operand) {
                        list.add("int" + op + " " + operand);
                    }
                    @Override public void visitVarInsn(int op, int var) {
                        list.add("var" + op + " " + var);
                    }
                    @Override public void visitTypeInsn(int op, String type) {
                        list.add("type" + op + " " + type);
                    }
                    @Override public void visitFieldInsn(int op, String o, String n, String d) {
                        list.add("fld" + op + " " + o + "." + n + ":" + d);
                    }
                    @Override public void visitMethodInsn(int op, String o, String n,
                                                          String d, boolean itf) {
                        list.add("mth" + op + " " + o + "." + n + d + " " + itf);
                    }
                    @Override public void visitInvokeDynamicInsn(String n, String d,
                                                                 Handle h, Object... a) {
                        list.add("indy " + n + d + " " + h + " " + Arrays.deepToString(a));
                    }
                    @Override public void visitLdcInsn(Object c) {
                        // The constant's class name keeps, for example, Integer 1 and Long 1
                        // apart.
                        list.add("ldc " + c.getClass().getSimpleName() + " " + c);
                    }
                    @Override public void visitIincInsn(int var, int incr) {
                        list.add("iinc " + var + " " + incr);
                    }
                    @Override public void visitMultiANewArrayInsn(String d, int dims) {
                        list.add("multi " + d + dims);
                    }
                    @Override public void visitJumpInsn(int op, Label l) {
                        // A placeholder that visitEnd completes with the target's position, e.g. a
                        // GOTO at index 4 to a label before instruction 9 becomes "jump167 -> 9".
                        jumps.add(new Object[]{list.size(), l});
                        list.add("jump" + op + " ->");
                    }
                    @Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... ls) {
                        // Every target of one switch is recorded against the same entry, default
                        // first and then the cases in order, so all of them are appended to that
                        // entry's line.
                        jumps.add(new Object[]{list.size(), dflt});
                        for (Label l : ls) jumps.add(new Object[]{list.size(), l});
                        list.add("tsw " + min + " " + max);
                    }
                    @Override public void visitLookupSwitchInsn(Label dflt, int[] ks, Label[] ls) {
                        jumps.add(new Object[]{list.size(), dflt});
                        for (Label l : ls) jumps.add(new Object[]{list.size(), l});
                        list.add("lsw " + Arrays.toString(ks));
                    }
                    // An index of -1 marks handler labels, whose positions are appended as TRYPOS
                    // lines at the end in visit order instead of being added to an instruction.
                    @Override public void visitTryCatchBlock(Label s, Label e, Label h, String t) {
                        list.add("TRY " + t + " (resolved below)");
                        jumps.add(new Object[]{-1, s});
                        jumps.add(new Object[]{-1, e});
                        jumps.add(new Object[]{-1, h});
                    }
                    /** Resolve targets to stable positions instead of Label hashes. */
                    @Override public void visitEnd() {
                        // Runs after every label has been placed; a target that never appeared
                        // resolves to "null".
                        for (Object[] entry : jumps) {
                            int at = (int) entry[0];
                            String where = String.valueOf(pos.get(entry[1]));
                            if (at >= 0) {
                                list.set(at, list.get(at) + " " + where);
                            } else {
                                list.add("TRYPOS " + where);
                            }
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return out;
    }
}
