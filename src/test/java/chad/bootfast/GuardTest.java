/*
 * Tests the stores and checks that MpGuard and MpPreload base the multiplayer preload decision on,
 * under a temporary user.home. It covers the checksummed state file and its refusals, the guard's
 * state moves across joins, the capped status file, the learned property-value file, input
 * fingerprint comparison, and the tile hash against the join fingerprint. The tests share that
 * home and the classes' static state, so a record one test saves can be what another test loads.
 */
package chad.bootfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zombie.core.TilePropertyAliasMap;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.iso.sprite.IsoSpriteManager;

/** The rules the preload decision rests on: state file, guard transitions, learned file, inputs, fingerprint. */
class GuardTest {
    /**
     * Set as user.home before any test runs, so MpGuard's state, session and status files are all
     * created here.
     */
    @TempDir static Path home;

    @BeforeAll
    static void home() {
        System.setProperty("user.home", home.toString());
    }

    /**
     * Writes the text as the state file, requires load to refuse it, and returns the note load
     * left saying why.
     */
    static String loadNote(String text) throws Exception {
        Files.writeString(MpGuard.stateFile().toPath(), text);
        assertNull(MpGuard.load());
        return MpGuard.lastLoadNote;
    }

    @Test
    void stateFileIsRefusedWhenDamagedOrForeign() throws Exception {
        // A reason containing a tab must survive the save and load round trip.
        MpGuard.save(new MpGuard.Rec("k", MpGuard.PROBATION, "fp", "a\tb"));
        assertEquals("a\tb", MpGuard.load().reason);
        String text = Files.readString(MpGuard.stateFile().toPath());
        // The body is everything before the sha256 trailer, so an edited body can be re-signed
        // with a fresh trailer.
        String body = text.substring(0, text.lastIndexOf("sha256\t"));
        // Changing the state without re-signing is caught by the checksum; a body with no trailer
        // is reported as truncated rather than corrupt.
        assertEquals("state file corrupt (checksum)", loadNote(text.replace("PROBATION", "VERIFIED")));
        assertEquals("state file truncated", loadNote(body));
        // A correctly signed file from another jar version, or with a state name load does not
        // know, is still refused.
        String old = body.replace(MpGuard.JAR_VERSION, "4-old");
        assertEquals("state file written by jar 4-old", loadNote(old + "sha256\t" + MpGuard.sha(old) + "\n"));
        String odd = body.replace("PROBATION", "MAYBE");
        assertEquals("state file has an unknown state", loadNote(odd + "sha256\t" + MpGuard.sha(odd) + "\n"));
    }

    @Test
    void guardMovesProbationToVerifiedAndAMismatchDisablesTheKey() throws Exception {
        // A PROBATION record whose join used the preload and found the same fingerprint becomes
        // VERIFIED.
        MpGuard.save(new MpGuard.Rec("k", MpGuard.PROBATION, "fp1", ""));
        MpGuard.Join j = MpGuard.begin("k");
        assertTrue(j.allow);
        j.used = true;
        assertEquals("match", MpGuard.finish(j, "k", "fp1").check);
        assertEquals(MpGuard.VERIFIED, MpGuard.load().state);
        // A later join that finds fp2 disables the key, and the next begin refuses with both
        // fingerprints in its reason.
        j = MpGuard.begin("k");
        j.used = true;
        assertEquals(MpGuard.DISABLED, MpGuard.finish(j, "k", "fp2").state);
        j = MpGuard.begin("k");
        assertFalse(j.allow);
        assertEquals("disabled for this key: fingerprint mismatch fp2!=fp1", j.reason);
        // A join begun for k2 but finished under k3 reports the key change in its detail.
        j = new MpGuard.Join("k2", "probation", "", true, "x");
        j.used = true;
        assertEquals("input key changed during the join k2->k3", MpGuard.finish(j, "k3", "x").detail);
    }

    @Test
    void aThrowingInstallOrAnUncleanExitCostsTheNextJoin() throws Exception {
        MpGuard.currentKey = null;
        // An install exit carrying a throwable, on the allowed thread, marks the join as unused
        // and disables; begin for the other key n then reports that same disablement.
        MpGuard.Join j = new MpGuard.Join("k", "probation", "", true, "fp");
        MpPreload.join = j;
        MpPreload.allowThread = Thread.currentThread();
        MpPreload.onInstallExit(false, new IllegalStateException("boom"));
        assertEquals("preload not used: pzopt install threw java.lang.IllegalStateException: boom", j.reason);
        assertEquals("disabled for this key: pzopt install: java.lang.IllegalStateException: boom", MpGuard.begin("n").reason);
        assertEquals(MpGuard.DISABLED, MpGuard.load().state);
        MpGuard.markOpen("n"); // the session marker of a run that never ended
        // init clears the stale session marker but leaves a DISABLED record disabled.
        MpGuard.init();
        assertFalse(MpGuard.sessionFile().exists());
        assertEquals("disabled for this key: pzopt install: java.lang.IllegalStateException: boom", MpGuard.begin("n").reason);
        assertEquals(MpGuard.DISABLED, MpGuard.load().state);
        // A VERIFIED record with an open session marker is demoted on init to LEARNING, with its
        // stock fingerprint dropped.
        MpGuard.save(new MpGuard.Rec("n", MpGuard.VERIFIED, "fp", ""));
        MpGuard.markOpen("n");
        MpGuard.init();
        assertEquals("previous preload session did not end cleanly", MpGuard.begin("n").reason);
        assertEquals(MpGuard.LEARNING, MpGuard.load().state);
        assertNull(MpGuard.load().stockFp);
    }

    @Test
    void statusFileKeepsTheLast50Lines() throws Exception {
        for (int i = 1; i <= 55; i++) MpGuard.emit("line " + i);
        List<String> lines = Files.readAllLines(MpGuard.statusFile().toPath());
        assertEquals(50, lines.size());
        assertEquals("line 6", lines.get(0));
    }

    @Test
    void learnedFileKeepsEscapesAndIsRefusedWhenDamaged() throws Exception {
        // The key, a property name and the values carry a backslash, a tab, a newline and an empty
        // string, all of which must survive escaping.
        PropValues.Learned learned = new PropValues.Learned("key\\x", "ab",
                List.of(Map.entry("A\tB", List.of("v\n1", "")), Map.entry("C", List.of())));
        File f = home.resolve("learned.txt").toFile();
        PropValues.write(f, learned);
        PropValues.Learned back = PropValues.read(f);
        assertEquals(learned.key, back.key);
        assertEquals(learned.snapshot, back.snapshot);
        // Editing each C in the written body breaks the checksum.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("C", "D"));
        assertEquals("learned file checksum mismatch (corrupt)", assertThrows(IllegalStateException.class, () -> PropValues.read(f)).getMessage());
        // A correctly signed body that names property C twice is still refused.
        String body = PropValues.MAGIC + "\nkey\tk\nalias\ta\np\tC\np\tC\n";
        Files.writeString(f.toPath(), body + "sha256\t" + MpGuard.sha(body) + "\n");
        assertEquals("learned file repeats C", assertThrows(IllegalStateException.class, () -> PropValues.read(f)).getMessage());
    }

    @Test
    void inputsCompareByPathNumberStatAndContent() throws Exception {
        // Each entry pairs a path with a number; firstDifference returns the first mismatch
        // between two fingerprints, or null when there is none.
        Path a = Files.writeString(home.resolve("a.tiles"), "x=1");
        List<String> one = List.of(a.toString());
        MpPreload.Fingerprint boot = MpPreload.stat(one, List.of(100));
        MpPreload.hashAll(boot);
        MpPreload.Fingerprint join = MpPreload.stat(one, List.of(100));
        MpPreload.hashAll(join);
        assertNull(MpPreload.firstDifference(boot, join));
        // Bumping the crc alone reports a content change; a different number for the same path
        // means the input resolves differently.
        join.entries.get(0).crc++;
        assertTrue(MpPreload.firstDifference(boot, join).startsWith("input #0 content changed (crc32c "));
        assertTrue(MpPreload.firstDifference(boot, MpPreload.stat(one, List.of(101))).startsWith("input #0 resolves differently"));
        // An entry present only at join is named by its number and path.
        MpPreload.Fingerprint more = MpPreload.stat(List.of(a.toString(), "b"), List.of(100, 101));
        MpPreload.hashAll(more);
        assertTrue(MpPreload.firstDifference(boot, more).startsWith("input added at join: 101 b"));
        // Rewriting x=1 as x=10 changes the file's size, so the stat differs even where timestamps
        // are coarse.
        Files.writeString(a, "x=10");
        assertTrue(MpPreload.firstDifference(boot, MpPreload.stat(one, List.of(100))).startsWith("input #0 changed on disk"));
    }

    @Test
    void tileHashDumpEqualsTheJoinFingerprintAndBothSeeSpriteFields() throws Exception {
        // The sprite gets values in fields of several kinds (name, id, offset, type, snow sprite,
        // grid, vector) and is registered by both name and id, so both hashes must see each of
        // them.
        IsoSprite s = new IsoSprite();
        s.name = "t_0";
        s.id = 7;
        s.soffX = -3;
        s.tileType = "Wall";
        s.snowSprite = new IsoSprite();
        s.spriteGrid = new IsoSpriteGrid(1, 1, 1, new IsoSprite[] {s});
        s.curtainOffset = new Vector3f(1, 2, 3);
        IsoSpriteManager.instance.namedMap.put(s.name, s);
        IsoSpriteManager.instance.intMap.put(s.id, s);
        IsoWorld.PropertyValueMap.put("CustomName", new ArrayList<>(List.of("Shelf")));
        TilePropertyAliasMap.instance.Generate(IsoWorld.PropertyValueMap);
        s.getProperties().put((short) 0, (short) 0);
        s.getProperties().CreateKeySet();
        String fp = MpFingerprint.hash(MpFingerprint.snapshot(IsoSpriteManager.instance));
        assertEquals(TileHash.hash(IsoSpriteManager.instance, new StringBuilder()), fp);
        // Changing a single boolean field must change the fingerprint.
        s.solidfloor = true;
        assertNotEquals(fp, MpFingerprint.hash(MpFingerprint.snapshot(IsoSpriteManager.instance)));
    }
}
