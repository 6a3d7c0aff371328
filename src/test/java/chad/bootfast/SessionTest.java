/*
 * Runs four armed game sessions in order against one shared temporary home, so each test relies on
 * the files the sessions before it left there. Order 1 makes a stock multiplayer join that learns
 * the mod's tile property values into chad-bootfast-propvalues.txt. Order 2 turns the preload on,
 * seeds those values at boot and records the stock fingerprint as PROBATION. Order 3 uses the
 * preload and verifies it. Order 4 turns language relaxation off so that pzopt declines. Every
 * check reads the console text that Armed.session returns.
 */
package chad.bootfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Stand-in game sessions in one home, in turn: a stock join learns, the next records, the next uses the preload. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest {
    /**
     * Static, so JUnit creates one directory for the whole class; this is what lets later sessions
     * read the state that earlier sessions wrote.
     */
    @TempDir static Path home;
    static Path z;

    /**
     * Builds one mod M with an empty scripts folder and a .tiles file declaring CustomName=Shelf;
     * that single property value is what order 1 learns and the later sessions preload.
     */
    @BeforeAll
    static void mod() throws Exception {
        z = home.resolve("Zomboid");
        Files.createDirectories(z.resolve("mods/M/media/scripts"));
        Files.writeString(z.resolve("mods/M/media/m.tiles"), "CustomName=Shelf\n");
    }

    /**
     * Stops at the first fragment that is not found and prints the whole output, so the missing
     * line can be seen in context.
     */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " missing in:\n" + out);
    }

    @Test @Order(1)
    void stockJoinLearnsAndModMediaGetsOneWatch() throws Exception {
        // Tile hashing is on and Steam is reported present, yet the steamwarm line still expects
        // "unavailable" because the FFM bind fails.
        String out = Armed.session(home, "-Dchad.bootfast.tilehash=on", "-Dstandin.steam=true");
        // The newline after the addDirectory path pins the watch to exactly mods/M/media; together
        // with the assertFalse below, it checks that the scripts subfolder gets no watch of its
        // own.
        has(out, "host addDirectoryRecurse " + home.resolve("media/lua"), "host addDirectory " + z.resolve("mods/M/media") + "\n",
                "[ChadBootFast] media watches skipped: 1 mod media dirs not walked (1 watch each; recursive kept: 1)",
                "[ChadBootFast] mp tile preload: stock join learned 1 property (CustomName x1), alias map ",
                "[ChadBootFast] tilehash #1 ", "[ChadBootFast] mp preload status: off (not enabled (default off)) key=- fp=-",
                "[ChadBootFast] steamwarm: unavailable (FFM bind failed)");
        assertFalse(out.contains("M/media/scripts"), out);
        // The learned file must hold one property with one value, as written by mod().
        assertEquals(List.of(Map.entry("CustomName", List.of("Shelf"))),
                PropValues.read(z.resolve("chad-bootfast-propvalues.txt").toFile()).snapshot);
        try (var dumps = Files.list(z)) {
            assertTrue(dumps.anyMatch(f -> f.getFileName().toString().startsWith("chad-bootfast-tilehash-")));
        }
    }

    @Test @Order(2)
    void firstPreloadSessionSeedsAndRecordsTheStockFingerprint() throws Exception {
        // The content hash is off, which the record line reports; with no state file yet, the
        // status is learning and the check records the stock fingerprint.
        String out = Armed.session(home, "-Dchad.bootfast.mppreload=on", "-Dchad.bootfast.mppreload.hash=off");
        has(out, "boot property values seeded 1 property (CustomName x1) learned at the last stock multiplayer join (replaced 1 menu entries)",
                "boot record of 8 inputs (stat ", " ms, content hash off)",
                "[ChadBootFast] mp preload status: learning (no stock fingerprint yet (no state file)) key=",
                "[ChadBootFast] mp preload check: recorded (stock fp ", "-> PROBATION");
        // Order 3 reads this state file to decide whether the preload may be used.
        assertTrue(Files.readString(z.resolve("chad-bootfast-mppreload-state.txt")).contains("state\tPROBATION\n"));
    }

    @Test @Order(3)
    void nextJoinUsesThePreloadAndVerifies() throws Exception {
        // Only the preload switch is passed, so the content hash stays at its default and the
        // record line shows a byte count.
        String out = Armed.session(home, "-Dchad.bootfast.mppreload=on");
        has(out, "boot record of 8 inputs, ", " bytes (stat ", "8 inputs unchanged since boot",
                "mod-added tile property values match the learned set (1 property (CustomName x1)); boot alias map ",
                "relaxed pzopt's language check: EN (boot object) vs EN (join object)",
                "cleared 1 mod-added PropertyValueMap entries",
                "mp tile preload USED for this multiplayer join (mod-list check relaxed: no; language check relaxed: yes;",
                "mp preload status: probation (preload used; fingerprint check pending)", "mp preload check: match (preload fp ", "-> VERIFIED");
        // After a verified join, the status file holds five lines and the per-session marker file
        // is gone.
        assertEquals(5, Files.readAllLines(z.resolve("chad-bootfast-mppreload-status.txt")).size());
        assertFalse(Files.exists(z.resolve("chad-bootfast-mppreload.session")));
    }

    @Test @Order(4)
    void languageSwitchOffLetsPzoptDecline() throws Exception {
        // With mplang off, a language object that differs between boot and join is not relaxed, so
        // pzopt declines and the status goes back to learning, while the check line still ends in
        // -> VERIFIED.
        String out = Armed.session(home, "-Dchad.bootfast.mppreload=on", "-Dchad.bootfast.mplang=off");
        has(out, "language EN is a new object at the join; language relaxation is off",
                "mp tile preload allowed by ChadBootFast but pzopt declined it",
                "mp preload status: learning (preload not used: pzopt declined it)", "-> VERIFIED");
    }
}
