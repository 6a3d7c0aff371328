/*
 * Checks how Policy parses allow-list lines and answers check() for a prototype and its digest,
 * and how Policy.sha digests a prototype tree. check returns null to allow, or a reason naming the
 * policy's source label, here "t".
 */
package chad.kjit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.Prototype;

/** The allow list's rules and the function digest they name. */
class PolicyTest {
    static Prototype proto(String file) {
        Prototype p = new Prototype();
        p.filename = file;
        return p;
    }

    @Test
    void rulesMatchFileSuffixAndDigestAndDenyWins() {
        Policy p = new Policy(false, "t");
        // Only two of these four lines become rules: b.lua is later reported as not in the allow
        // list, so neither the upper-case ALLOW line nor the one-field allow line grants it.
        p.parse(List.of("allow client\\a.lua *  # comment", "ALLOW * *", "allow b.lua", "deny * DEADBEEFDEADBEEF"));
        assertEquals(2, p.rules.size());
        Prototype a = proto("media\\lua\\client\\a.lua"), b = proto("media/lua/client/b.lua");
        // The rule written with a backslash matches a.lua's backslash path by suffix, and with *
        // any digest is accepted.
        assertNull(p.check(a, "0123456789abcdef"));
        // The deny rule's upper-case digest still matches the lower-case one, and deny wins over
        // a's allow rule.
        assertEquals("denied by t", p.check(a, "deadbeefdeadbeef"));
        assertEquals("not in allow list (t)", p.check(b, "0123456789abcdef"));
        // With true, anything not denied passes, so b needs no allow rule.
        Policy all = new Policy(true, "t");
        all.parse(List.of("deny a.lua *"));
        assertNull(all.check(b, "x"));
        assertEquals("denied by t", all.check(a, "x"));
    }

    @Test
    void digestCoversNestedFunctions() {
        Prototype p = proto("a.lua"), q = proto("a.lua");
        p.prototypes = new Prototype[] {proto("a.lua")};
        q.prototypes = new Prototype[] {proto("a.lua")};
        assertEquals(16, Policy.sha(p).length());
        assertEquals(Policy.sha(p), Policy.sha(q));
        // Changing only a nested prototype's code changes the 16-character digest, and a null
        // nested prototype yields "nosha".
        q.prototypes[0].code = new int[] {1};
        assertNotEquals(Policy.sha(p), Policy.sha(q));
        q.prototypes[0] = null;
        assertEquals("nosha", Policy.sha(q));
    }
}
