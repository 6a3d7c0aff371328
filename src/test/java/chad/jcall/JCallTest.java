/*
 * Patches LuaJavaInvoker.call and kjit.RT.javaCall with Agent.patch and redefines both classes
 * through a Byte Buddy instrumentation, once before all tests. The tests then make Lua-to-Java
 * calls two ways: through LuaCaller, the interpreter path, and through RT.javaCall, the compiled
 * path. The JCall counters fast, slow and plans are static and shared across tests, so each test
 * saves them first and asserts only differences. Standard output goes to OUT for the whole class,
 * and log checks read from it, sometimes starting at a saved size.
 */
package chad.jcall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kjit.RT;
import kjit.Res;
import net.bytebuddy.agent.ByteBuddyAgent;
import pzopt.UiDeps;
import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.integration.expose.LuaJavaInvoker;
import se.krka.kahlua.integration.expose.caller.MethodCaller;
import se.krka.kahlua.vm.KahluaThread;

/** The stand-in LuaJavaInvoker and kjit.RT patched by Agent.patch and redefined, then Lua→Java calls. */
class JCallTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final KahluaThread THREAD = new KahluaThread();

    @BeforeAll
    static void patch() throws Exception {
        // Output is redirected before patching, so lines logged while patching and during later
        // calls all land in OUT.
        System.setOut(new PrintStream(OUT, true));
        Instrumentation inst = ByteBuddyAgent.install();
        byte[] inv = Agent.patch(null, Agent.INVOKER, bytes(Agent.INVOKER), "call", "(Lse/krka/kahlua/vm/LuaCallFrame;I)I", false);
        byte[] rt = Agent.patch(null, Agent.RT, bytes(Agent.RT), "javaCall",
                "(Lse/krka/kahlua/vm/KahluaThread;Lse/krka/kahlua/vm/JavaFunction;Lkjit/Res;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;)I", true);
        // Both patched byte arrays replace the already loaded classes in one redefinition.
        inst.redefineClasses(new ClassDefinition(LuaJavaInvoker.class, inv), new ClassDefinition(RT.class, rt));
    }

    static byte[] bytes(String name) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
            return in.readAllBytes();
        }
    }

    // exposed methods
    public static int twice(int x) { return 2 * x; }
    public String hello(String s) { return "hi " + s; }
    public static void boom() { throw new IllegalStateException("boom"); }
    public static int sum(int... xs) { return xs.length; }
    public static Object[] pair() { return new Object[] {1, 2}; }
    public static int five(int a, int b, int c, int d, int e) { return a; }
    public int unbound() { return 1; }

    /**
     * Wraps the first public method of this class with the given name in a MethodCaller; overloads
     * are not told apart. owner is the bound receiver, and self marks methods that take their
     * receiver as the first Lua argument, as hello does. Throws AssertionError when no method has
     * that name.
     */
    static LuaJavaInvoker inv(KahluaConverterManager m, String name, boolean self, Object owner) {
        for (Method x : JCallTest.class.getMethods())
            if (x.getName().equals(name)) return new LuaJavaInvoker(m, JCallTest.class, name, new MethodCaller(x, owner, self));
        throw new AssertionError(name);
    }

    static LuaJavaInvoker inv(String name, boolean self) {
        return inv(new KahluaConverterManager(), name, self, null);
    }

    /** A call from Lua through the stand-in interpreter; its results. */
    static Object[] lua(Object fn, Object... args) {
        // A call that fails gives an empty result array here instead of throwing, which the guard
        // and exception tests assert.
        return new LuaCaller().pcall(THREAD, fn, args);
    }

    @Test
    void interpreterCallsGoFast() {
        long fast = JCall.fast;
        // a fresh manager has no cached Integer converter: the result still converts (slip: it threw)
        assertArrayEquals(new Object[] {42.0}, lua(inv("twice", false), 21.0));
        assertArrayEquals(new Object[] {"hi bob"}, lua(inv("hello", true), new JCallTest(), "bob"));
        assertEquals(fast + 2, JCall.fast);
        assertTrue(OUT.toString().contains("[ChadJavaCall] prefix applied to se/krka/kahlua/integration/expose/LuaJavaInvoker.call (interpreter calls)"));
    }

    @Test
    void compiledCallsGoFast() {
        long fast = JCall.fast;
        Res res = new Res();
        // One argument in the first slot, with count 1; the call reports one result, read from
        // res.cap(1), and the coroutine stack is left empty.
        assertEquals(1, RT.javaCall(THREAD, inv("twice", false), res, 1, 4.0, null, null, null, null));
        assertEquals(8.0, res.cap(1)[0]);
        assertEquals(fast + 1, JCall.fast);
        assertEquals(0, THREAD.currentCoroutine.getTop());
    }

    @Test
    void planPerInvokerAndRefusals() throws Exception {
        LuaJavaInvoker ok = inv("twice", false);
        long plans = JCall.plans;
        // Plans are cached per invoker: two lookups return the same object, and the plans counter
        // rises by exactly one.
        assertSame(JCall.plan(ok), JCall.plan(ok));
        assertNotSame(JCall.NONE, JCall.plan(ok));
        assertEquals(plans + 1, JCall.plans);
        // Rounds doubles to int in place of the stock conversion; a manager that overrides
        // fromLuaToJava is one of the shapes that must be refused.
        KahluaConverterManager rounding = new KahluaConverterManager() {
            @Override @SuppressWarnings("unchecked")
            public <T> T fromLuaToJava(Object o, Class<T> c) {
                return c == int.class && o instanceof Double d ? (T) (Integer) (int) Math.round(d) : super.fromLuaToJava(o, c);
            }
        };
        Method twice = JCallTest.class.getMethod("twice", int.class);
        // Each entry must build to NONE: a subclassed invoker, a subclassed MethodCaller, a
        // varargs method, an array result, five parameters, an instance method with no bound
        // owner, and a custom converter.
        Object[] refused = {
            new LuaJavaInvoker(new KahluaConverterManager(), JCallTest.class, "twice", new MethodCaller(twice, null, false)) {},
            new LuaJavaInvoker(new KahluaConverterManager(), JCallTest.class, "twice", new MethodCaller(twice, null, false) {}),
            inv("sum", false), inv("pair", false), inv("five", false), inv("unbound", false), inv(rounding, "twice", false, null)};
        for (Object r : refused) assertSame(JCall.NONE, JCall.build(r), r.toString());
    }

    @Test
    void guardMissesRunTheStockPath() {
        LuaJavaInvoker twice = inv("twice", false), hello = inv("hello", true);
        long fast = JCall.fast, slow = JCall.slow;
        assertArrayEquals(new Object[] {42.0}, lua(twice, 21.0, 1.0)); // argument count
        assertArrayEquals(new Object[0], lua(twice, "x")); // argument type: the stock path fails and logs
        assertArrayEquals(new Object[0], lua(hello, "not self", "bob")); // self type: the stock path fails and logs
        assertEquals(slow + 3, JCall.slow);
        // With UiDeps.on set, and later with JCall.enabled cleared, the call still succeeds but
        // raises neither counter, as the final two asserts show.
        UiDeps.on = true;
        assertArrayEquals(new Object[] {42.0}, lua(twice, 21.0));
        UiDeps.on = false;
        JCall.enabled = false;
        assertArrayEquals(new Object[] {42.0}, lua(twice, 21.0));
        JCall.enabled = true;
        assertEquals(slow + 3, JCall.slow);
        assertEquals(fast, JCall.fast);
    }

    @Test
    void exceptionsAreLoggedAsStock() {
        long fast = JCall.fast;
        int before = OUT.size();
        assertArrayEquals(new Object[0], lua(inv("boom", false)));
        // The compiled path, with count 0, reports 0 results after the exception is logged.
        assertEquals(0, RT.javaCall(THREAD, inv("boom", false), new Res(), 0, null, null, null, null, null));
        assertEquals(fast + 2, JCall.fast);
        String log = OUT.toString().substring(before);
        // A split with limit -1 yields one more piece than there are matches, so this expects
        // exactly two logged exceptions, one per path.
        assertEquals(2, log.split("host: logException java.lang.IllegalStateException: boom", -1).length - 1, log);
        // After each throw the stack is empty and no call frame is left.
        assertEquals(0, THREAD.currentCoroutine.getTop());
        assertEquals(null, THREAD.currentCoroutine.currentCallFrame());
    }
}
