/*
 * Installs the physics-gate agent into this JVM after WorldSimulation is already loaded, then
 * drives updatePhysic frames and counts how many physics steps actually run under each condition.
 * Before each test, idleClientFrame builds an idle client frame: client mode, one car at rest,
 * cleared counters and a clock fixed at 5 s in Hook.testNow. Tests move that clock by hand to
 * cross the heartbeat, off-file and report intervals. Console output from the whole class piles up
 * in OUT, so assertions search the accumulated text.
 */
package chad.physgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bytebuddy.agent.ByteBuddyAgent;
import pzopt.RagdollGate;
import pzopt.VehicleSmooth;
import zombie.characters.IsoPlayer;
import zombie.core.physics.WorldSimulation;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;

/** premain in this JVM on an already loaded WorldSimulation, then frames on stand-in objects. */
class HookTest {
    /**
     * Never cleared, so checks use contains and indexOf over everything printed since arm.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Nanoseconds per second, used to advance Hook.testNow.
     */
    static final long S = 1_000_000_000L;
    static BaseVehicle car;

    @BeforeAll
    static void arm() throws Exception {
        // A fresh home so that Config's off file and status file land in an empty directory.
        System.setProperty("user.home", Files.createTempDirectory("pg").toString());
        // Pins the hash of the resource the agent carries, so the pin check passes and the gate
        // arms.
        System.setProperty("chad.physgate.pin", Agent.sha256(Agent.RESOURCE));
        System.setOut(new PrintStream(OUT, true));
        WorldSimulation.instance.localTime = 0;
        Agent.premain(null, ByteBuddyAgent.install());
        Agent.seen = false; // as if the class had missed the transformer: the log thread's rescan finds it
    }

    @BeforeEach
    void idleClientFrame() {
        GameClient.client = true;
        VehicleSmooth.changed = false;
        RagdollGate.ragdolls = 0;
        IsoPlayer.players[0] = new IsoPlayer();
        IsoWorld.instance.currentCell = new IsoCell();
        car = new BaseVehicle();
        car.atRest = true;
        IsoWorld.instance.currentCell.getVehicles().add(car);
        // Reset here and again before each later stock run, so every run of frames starts from the
        // same simulation time.
        WorldSimulation.instance.localTime = 0;
        Config.idleHz = 10;
        Config.strictStatic = false;
        Config.offFile.delete();
        Hook.testSnapshot = null;
        Hook.resetCounters();
        // Tests advance this value by hand, so heartbeats, off-file checks and reports happen only
        // when a test moves it.
        Hook.testNow = 5 * S;
    }

    /**
     * Returns the number of physics steps that ran, taken as the change in the static
     * WorldSimulation.steps counter across n updatePhysic calls.
     */
    static int frames(int n) {
        int s = WorldSimulation.steps;
        for (int i = 0; i < n; i++) WorldSimulation.instance.updatePhysic();
        return WorldSimulation.steps - s;
    }

    static String out() {
        return OUT.toString();
    }

    @Test
    void adviceOnALoadedClassAndBackgroundRetransform() throws Exception {
        assertTrue(out().contains("[ChadPhysicsGate] armed (pin ok; active on multiplayer clients only; idleHz 10)"), out());
        // Polls for up to 4 s (40 × 100 ms) for the background rescan notice, then waits 700 ms
        // more for the advice line that follows it.
        for (int i = 0; i < 40 && !out().contains("retransforming\n"); i++) Thread.sleep(100);
        Thread.sleep(700);
        String o = out();
        int first = o.indexOf("Advice applied to zombie.core.physics.WorldSimulation (already loaded: true)");
        int again = o.indexOf("[ChadPhysicsGate] zombie.core.physics.WorldSimulation was loaded without reaching the transformer; retransforming");
        // Checks the order: the first advice line, then the rescan notice, then a second "already
        // loaded: true" line after that notice.
        assertTrue(first >= 0 && again > first && o.indexOf("(already loaded: true)", again) > again, o);
    }

    @Test
    void idleFramesSkipBusyFramesRunStockOffClientNothing() {
        assertEquals(0, frames(10));
        assertEquals(10, Hook.idleFrames);
        car.atRest = false;
        // Once the car moves, ten busy frames run the 16 stock steps.
        assertEquals(16, frames(10));
        GameClient.client = false;
        car.atRest = true;
        assertEquals(16, frames(10));
        // Only the 20 client frames reach the gate; the ten off-client frames count nothing, and
        // only the ten busy frames count a vehicle reason.
        assertEquals(20, Hook.calls);
        assertEquals(10, Hook.rVehicle);
    }

    @Test
    void heartbeatStepAtIdleHz() {
        assertEquals(0, frames(1));
        // A tenth of a second is one period at idleHz 10, so exactly one heartbeat step runs.
        Hook.testNow += S / 10;
        assertEquals(1, frames(1));
        assertEquals(0, frames(3));
        // An idleHz of 0 turns off heartbeats, even after a full second.
        Config.idleHz = 0;
        Hook.testNow += S;
        assertEquals(0, frames(1));
        // Only the heartbeat from the tenth-second advance was counted.
        assertEquals(1, Hook.heartbeats);
    }

    @Test
    void strictStaticCountsANonStaticCarAsActive() {
        Config.strictStatic = true;
        // In strict mode a car that is at rest but not static still counts as active, so the
        // frames run stock.
        assertEquals(16, frames(10));
        car.isStatic = true;
        assertEquals(0, frames(10));
    }

    @Test
    void offFileAtRunTimeSwitchesStockOnAndOff() throws Exception {
        assertEquals(0, frames(1));
        Config.offFile.getParentFile().mkdirs();
        assertTrue(Config.offFile.createNewFile());
        assertEquals(0, frames(1)); // checked every 10 s only
        Hook.testNow += 10 * S;
        WorldSimulation.instance.localTime = 0;
        // The 10 s re-check now sees the file, so frames run stock again.
        assertEquals(16, frames(10));
        assertTrue(Config.offFile.delete());
        Hook.testNow += 10 * S;
        assertEquals(1, frames(10)); // gate active again: one heartbeat, the rest skipped
        assertTrue(out().contains("[ChadPhysicsGate] off file appeared: stock physics\n[ChadPhysicsGate] off file removed: gate active"), out());
    }

    @Test
    void stockWhenStepsChangedOnErrorsAndOnUnreadableParts() {
        VehicleSmooth.changed = true;
        assertEquals(16, frames(10));
        assertEquals(0, Hook.calls);
        VehicleSmooth.changed = false;
        Hook.testSnapshot = () -> { throw new IllegalStateException("boom"); };
        WorldSimulation.instance.localTime = 0;
        assertEquals(16, frames(10));
        // One error per frame, ten in all, yet the next check shows the message printed only once.
        assertEquals(10, Hook.errors);
        String line = "[ChadPhysicsGate] gate error, stock physics for this call: java.lang.IllegalStateException: boom\n";
        // The first and last index are equal only when the line appears exactly once.
        assertEquals(out().indexOf(line), out().lastIndexOf(line));
        Hook.testSnapshot = null;
        IsoWorld.instance.currentCell = null;
        RagdollGate.ragdolls = 1;
        WorldSimulation.instance.localTime = 0;
        // With no current cell and one ragdoll, each frame runs stock, and the vehicle, towing and
        // ragdoll reasons each gain one per frame.
        assertEquals(16, frames(10));
        assertEquals(10, Hook.rVehicle);
        assertEquals(10, Hook.rTowing);
        assertEquals(10, Hook.rRagdoll);
    }

    @Test
    void reportLineEveryMinuteAndStatusFile() throws Exception {
        car.atRest = false;
        frames(10);
        Hook.testNow += 60 * S;
        frames(1);
        // Ten busy frames give 16 steps, and one more frame after the minute gives 1, for 17 in
        // all; that later frame prints the report.
        String line = "[ChadPhysicsGate] steps run 17, skipped 0 (idle frames 0), heartbeat 0, ns/step avg ";
        assertTrue(out().contains(line), out());
        assertTrue(Hook.stepsTimed == 17 && Hook.nsTotal > 0);
        String file = Files.readString(Config.statusFile.toPath());
        // The status file holds the same report plus counts; vehicle:11 counts the eleven busy
        // frames.
        assertTrue(file.startsWith(line) && file.endsWith(", vehicles active 1 of 1, not-idle reasons {vehicle:11, ragdoll:0, objects:0, aim:0, towing:0}\n"), file);
        // The status file's text was also printed to the console.
        assertTrue(out().contains(file), out());
    }
}
