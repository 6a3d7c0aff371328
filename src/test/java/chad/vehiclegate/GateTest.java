/*
 * Loads BaseVehicle, then installs the vehicle-gate agent with its shipped plan into this JVM, and
 * calls the patched methods on game objects. Tests count the stock work that still runs:
 * line-of-sight walks, near-vehicle scans, driven scans, stale-rest decisions and vehicle updates
 * per frame. One IsoCell and one player live across tests. freshMap gives each test a new chunk
 * map at (10, 10) and a new frame number, so caches kept per frame do not carry over. The
 * stale-rule test calls Logic directly, with no game objects. Console output is collected in OUT
 * for the whole class.
 */
package chad.vehiclegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bytebuddy.agent.ByteBuddyAgent;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.CarController;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;

/** premain in this JVM with the shipped plan (BaseVehicle and CarController already loaded), then the hooks on stand-in objects. */
class GateTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Instrumentation inst;
    static String home, plan;

    @BeforeAll
    static void arm() throws Exception {
        home = Files.createTempDirectory("vg").toString();
        System.setProperty("user.home", home);
        System.setOut(new PrintStream(OUT, true));
        // Building a BaseVehicle before premain means the class is already loaded, so the agent
        // has to retransform it.
        new BaseVehicle();
        inst = ByteBuddyAgent.install();
        Agent.premain(null, inst);
        Agent.wantSeen.remove("zombie/core/physics/CarController"); // as if it had missed the transformer
        // Kept as text so tests can reinstall the plan or parse edited copies of it.
        plan = new String(Agent.class.getResourceAsStream("plan.txt").readAllBytes(), StandardCharsets.UTF_8);
        IsoWorld.instance.currentCell = new IsoCell();
        IsoPlayer.players[0] = new IsoPlayer();
    }

    @BeforeEach
    void freshMap() {
        IsoWorld.instance.currentCell.chunkMap[0] = new IsoChunkMap(10, 10);
        // Each test starts on a new frame, so nothing cached for an earlier frame is reused.
        IsoWorld.instance.frameNo++;
    }

    /** A car at tile (at, at), in the map's diagonal chunk. */
    static BaseVehicle car(int id, int at) {
        BaseVehicle v = new BaseVehicle();
        v.vehicleId = (short) id;
        v.x = v.y = at;
        // at / 8 - 10 is the chunk offset from the map origin: at = 84 gives chunk 0 at index 0,
        // and at = 92 gives chunk 1 on the diagonal at index 4.
        IsoWorld.instance.currentCell.chunkMap[0].getChunks()[4 * (at / 8 - 10)].vehicles.add(v);
        IsoWorld.instance.currentCell.getVehicles().add(v);
        return v;
    }

    @Test
    void classesLoadedEarlyOrMissedAreRetransformed() throws Exception {
        // IsoZombie is first loaded here, after premain, so it is patched on load with retransform
        // false.
        new IsoZombie();
        // Polls for up to 6 s for the background rescan notice, then waits 600 ms more for its
        // patch line.
        for (int i = 0; i < 60 && !OUT.toString().contains("retransforming\n"); i++) Thread.sleep(100);
        Thread.sleep(600);
        String o = OUT.toString();
        assertTrue(o.contains("ChadVehicleGate: armed (los true, near true, driven true, stale true); pinned classes match"), o);
        assertTrue(o.contains("patched zombie.vehicles.BaseVehicle (retransform: true)"), o);
        assertTrue(o.contains("patched zombie.characters.IsoZombie (retransform: false)"), o);
        int late = o.indexOf("ChadVehicleGate: zombie.core.physics.CarController was loaded without reaching the transformer; retransforming");
        assertTrue(late > 0 && o.indexOf("patched zombie.core.physics.CarController (retransform: true)", late) > late, o);
    }

    @Test
    void pinsNameEachDifferingClassAndAMiscountLeavesTheClassStock() throws Exception {
        // The replaced hash function returns "0" for any resource whose name contains "Zombie", so
        // only IsoZombie mismatches its pin and is left stock.
        assertEquals(0, Agent.install(inst, home, plan, r -> r.contains("Zombie") ? "0" : Agent.systemSha(r)));
        assertTrue(OUT.toString().contains("ChadVehicleGate: zombie.characters.IsoZombie differs from the pinned build; left stock\n"));
        assertFalse(OUT.toString().contains("BaseVehicle differs"));
        // An edited copy of the plan expects one match where the class has two, so transforming
        // BaseVehicle throws with that count in the message.
        Agent.Plan p = Agent.Plan.parse(plan.replace("Z)Z 2", "Z)Z 1"));
        assertEquals(3, p.pins.size());
        assertEquals(6, p.ops.size());
        byte[] b = ClassLoader.getSystemResourceAsStream("zombie/vehicles/BaseVehicle.class").readAllBytes();
        assertEquals("exit isAtRest/staleRest matched 2x (expected 1)",
                assertThrows(IllegalStateException.class, () -> Agent.transformClass(b, "zombie/vehicles/BaseVehicle", p)).getMessage());
        // A pins line that is too short is rejected with IllegalArgumentException, and an enter
        // line with missing fields fails on array indexing.
        assertThrows(IllegalArgumentException.class, () -> Agent.Plan.parse("pins a b"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Agent.Plan.parse("enter count a b"));
    }

    @Test
    void losCachedPerPlayerAndVehicle() {
        IsoPlayer p = IsoPlayer.players[0];
        p.x = p.y = 60; // 34 tiles: seen by the stock check, not near
        BaseVehicle v = car(7, 84);
        int n = BaseVehicle.losChecks;
        // Over 16 frames the stock check runs only twice; every other frame reuses the cached
        // answer.
        for (int f = 1; f <= 16; f++) {
            IsoWorld.instance.frameNo = f;
            assertTrue(v.isVisibleTo(0));
        }
        assertEquals(n + 2, BaseVehicle.losChecks); // frame 1 (no entry) and its phase frame 9
        car(7, 84).isVisibleTo(0); // another car with the same id, then the first again: both walk
        v.isVisibleTo(0);
        car(-1, 84).isVisibleTo(0); // never cached
        assertEquals(n + 5, BaseVehicle.losChecks);
        // At 80 the player is close to the car at 84, so the call returns visible without adding a
        // walk.
        p.x = p.y = 80;
        assertTrue(car(-1, 84).isVisibleTo(0));
        assertEquals(n + 5, BaseVehicle.losChecks);
    }

    @Test
    void nearVehicleNullWithoutTheStockCallUnlessASirenIsInTheWindow() {
        IsoZombie z = new IsoZombie(), far = new IsoZombie();
        // z at 85 is inside the window around the car at 84; far at 101 is outside it.
        z.x = z.y = 85;
        far.x = far.y = 101;
        BaseVehicle siren = car(20, 84);
        int n = IsoZombie.nearScans;
        // With no siren or alarm car, the call sets null and skips the stock scan.
        z.updateVehicleNear();
        assertNull(z.nearVehicle);
        siren.script = "car";
        siren.sirening = true;
        // A new frame makes the gate rebuild its per-frame view, so it sees the siren.
        IsoWorld.instance.frameNo++;
        z.updateVehicleNear();
        far.updateVehicleNear();
        assertSame(siren, z.nearVehicle);
        assertNull(far.nearVehicle);
        // Only z's call ran the stock scan; far's call was skipped.
        assertEquals(n + 1, IsoZombie.nearScans);
    }

    @Test
    void drivenScanSkippedUntilSomeoneTakesTheWheel() {
        BaseVehicle a = car(30, 84), b = car(31, 92);
        int n = CarController.scans;
        // Nobody is driving yet, so the scan is skipped and the controller stays disabled.
        b.getController().checkShouldBeActive();
        assertFalse(b.getController().isEnable);
        a.setDriver(IsoPlayer.players[0]); // same frame: the snapshot is rebuilt
        b.getController().checkShouldBeActive();
        assertTrue(b.getController().isEnable);
        // Exactly one stock scan ran, the one after a driver was set.
        assertEquals(n + 1, CarController.scans);
    }

    @Test
    void staleRule() {
        Logic.Rec r = new Logic.Rec();
        // The last three arguments stay the same and time rises 20 per frame, so frames 1 to 59
        // never report stale.
        for (int f = 1; f < 60; f++) assertEquals(Logic.STALE_NO, r.observe(f, 20L * f, 0, 0, 0, 1, 2, 3));
        // At frame 60, with time 1200, both the frame count and the elapsed-time condition are
        // met.
        assertEquals(Logic.STALE_YES, r.observe(60, 1200, 0, 0, 0, 1, 2, 3));
        assertEquals(Logic.STALE_RESET, r.observe(63, 1260, 0, 0, 0, 1, 2, 3)); // a gap of 3 frames
        for (int f = 64; f < 124; f++) assertEquals(Logic.STALE_NO, r.observe(f, 1260 + f, 0, 0, 0, 1, 2, 3)); // 60 frames in < 1 s
        assertEquals(Logic.STALE_RESET, r.observe(124, 3000, 0, 0, 0, 1, 2, 4)); // moved
        Logic.StaleIn in = new Logic.StaleIn();
        // Every flag the eligibility rule needs is set.
        in.client = in.authServer = in.physicsPresent = in.squareWithFloor = true;
        assertTrue(Logic.staleEligible(in));
        in.engineForce = -0.01f;
        // A nonzero engine force resets the record, even though the record holds history.
        assertEquals(Logic.STALE_RESET, Logic.staleRest(false, in, r, 125, 3100, 0, 0, 0, 1, 2, 4));
    }

    @Test
    void staleOverrideOnlyOnAClientAndOffForGoodAfterAFailure() {
        BaseVehicle v = car(50, 84);
        v.square = new zombie.iso.IsoGridSquare();
        v.square.floor = true;
        // When not a client, isAtRest stays stock and no stale call is counted.
        GameClient.client = false;
        assertFalse(v.isAtRest());
        assertEquals(0, Gate.STALE_CALLS.sum());
        GameClient.client = true;
        // A null jniTransform makes the override fail, and the gate then turns the stale part off
        // for good.
        v.jniTransform = null;
        assertFalse(v.isAtRest());
        assertTrue(Gate.staleBroken);
        assertTrue(Gate.line("t").endsWith(" BROKEN (stock only)"));
    }

    @Test
    void vehicleUpdatesCountedPerFrame() {
        // Called first so that the later line counts only this test's updates; the LOS counts of
        // zero show the reset.
        Gate.line("t");
        BaseVehicle v = car(40, 84);
        v.update();
        v.update();
        v.update();
        IsoWorld.instance.frameNo++;
        v.update();
        String l = Gate.line("60s");
        assertTrue(l.startsWith("ChadVehicleGate 60s: LOS walks run=0 skipped=0 (near=0 reused=0) of 0;"), l);
        // Three updates in one frame and one in the next give 4 over 2 frames, with a maximum of
        // 3.
        assertTrue(l.contains("; vehicles updated=4 in 2 frames = 2.0/frame (max seen 3);"), l);
    }
}
