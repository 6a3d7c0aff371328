/*
 * Drives SteamWarm through the game's SteamUtils.init and the UdpEngine constructor, Connect and
 * Shutdown after Armed.arm installs the hooks. Fake takes Steam's place as the transport: it
 * resolves the server ID with a real A2S query to a loopback UDP responder, keeps each hello and
 * queues a matching reply. The test shortens the keepalive and rewarm timings and then checks, in
 * turn, the warm-up, the keepalives, the draining of an in-flight hello before UdpEngine starts,
 * the silence during a connect and the resumption after Shutdown. Finally it checks the nosteam
 * and off switches.
 */
package chad.bootfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import net.bytebuddy.agent.ByteBuddyAgent;
import zombie.core.raknet.UdpEngine;
import zombie.core.znet.SteamUtils;

/**
 * SteamWarm through the SteamUtils/UdpEngine hooks, with its Transport seam in place of Steam: the A2S query goes to a
 * responder on 127.0.0.1 (chad.steamwarm.server), never to the addresses the code names.
 */
class SteamWarmTest {
    /**
     * The Steam ID that the responder's info reply and Fake's replies both carry; getWarmSteamId
     * must return it.
     */
    static final long SERVER = 0x0110000100ABCDEFL;

    /** Answers A2S_INFO: first a challenge, then the reply carrying SERVER's Steam ID. */
    static DatagramSocket responder() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the test then passes on through
        // chad.steamwarm.server.
        DatagramSocket ds = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] buf = new byte[64];
            try {
                // The loop ends when receive throws after try-with-resources closes the socket;
                // the empty catch swallows that exception.
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    ds.receive(in);
                    // Every reply starts with the int -1, the single-packet header of A2S.
                    ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(-1);
                    // A request of exactly 25 bytes gets the 'A' challenge reply carrying 42; a
                    // request of any other length gets the 'I' info reply, which ends with SERVER.
                    if (in.getLength() == 25) out.put((byte) 'A').putInt(42);
                    else out.put((byte) 'I').put((byte) 17).put("n\0m\0f\0g\0".getBytes()).put(new byte[9]).put("1\0".getBytes())
                            .put((byte) 0x90).putShort((short) 16261).putLong(SERVER);
                    // Only out.position() bytes are sent, so the unused tail of the 64-byte buffer
                    // stays off the wire.
                    ds.send(new DatagramPacket(out.array(), out.position(), in.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        // Daemon, so the endless loop never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return ds;
    }

    /** The Steam side: loopback targets only, hellos kept, replies as the test queues them. */
    static final class Fake implements SteamWarm.Transport {
        /**
         * Each target list passed to queryServerSteamId, newest last; the test reads the last
         * entry to see which address Connect put first.
         */
        final List<List<InetSocketAddress>> queried = new CopyOnWriteArrayList<>();
        /**
         * Copy-on-write lists, because SteamWarm's thread adds to them while the test thread reads
         * their sizes.
         */
        final List<byte[]> hellos = new CopyOnWriteArrayList<>();
        final ConcurrentLinkedQueue<SteamWarm.DrainedPacket> replies = new ConcurrentLinkedQueue<>();
        /**
         * When false, hellos are recorded but get no reply until reply() is called, which keeps
         * one hello in flight.
         */
        volatile boolean answer = true;

        public boolean isLoggedOn() { return true; }
        public long queryServerSteamId(List<InetSocketAddress> targets) {
            queried.add(targets);
            for (InetSocketAddress a : targets) {
                // Only loopback targets get a real A2S query; any other target counts as 0, so
                // nothing leaves the machine.
                long id = a.getAddress().isLoopbackAddress() ? SteamWarm.queryA2sSteamId(a, 300) : 0;
                if (id != 0) return id;
            }
            return 0;
        }
        /**
         * The hello carries this string; the test finds it at byte 8 followed by a NUL.
         */
        public String getGameVersion() { return "42.21"; }
        public boolean sendP2PPacket(long steamId, byte[] data, int sendType, int channel) {
            hellos.add(data);
            if (answer) reply();
            return true;
        }
        /**
         * Queues one server-info packet with HELLO_MAGIC and SERVER, which the next readP2PPacket
         * poll hands back.
         */
        void reply() { replies.add(new SteamWarm.DrainedPacket(SteamWarm.HELLO_MAGIC, SteamWarm.SERVER_INFO_TYPE, 24, SERVER)); }
        public SteamWarm.DrainedPacket readP2PPacket(int channel) { return replies.poll(); }
        public void closeP2PSession(long steamId) { }
        public SteamWarm.SessionInfo getSessionState(long steamId) { return null; }
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about five seconds, then asserts once more so
     * that a timeout fails.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    @Test
    void prewarmsInTheMenuPausesForTheConnectAndResumesAfterShutdown() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Copies every byte to the real console and to log, so the assertions can search the
        // steamwarm lines.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); log.write(b); }
        }, true));
        Armed.arm(ByteBuddyAgent.install());
        try (DatagramSocket server = responder(); DatagramSocket dead = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            SteamUtils.init(); // no Steam mode: nothing starts
            assertEquals("nosteam", SteamWarm.getLastStatus());
            // From here Steam mode is on and the responder's port is the server to query.
            System.setProperty("chad.steamwarm.server", "127.0.0.1:" + server.getLocalPort());
            System.setProperty("standin.steam", "true");
            // The short intervals let the keepalives and the rewarm after Shutdown happen inside
            // await's window.
            SteamWarm.KEEPALIVE_INTERVAL_MS = 100;
            SteamWarm.REWARM_DELAY_MS = 50;
            Fake steam = new Fake();
            SteamWarm.setTransportForTest(steam);
            SteamUtils.init();
            await(SteamWarm::isWarmReady);
            assertEquals(SERVER, SteamWarm.getWarmSteamId());
            // The hello opens with HELLO_MAGIC in little-endian order, and bytes 8 to 13 hold the
            // version "42.21" plus its terminator.
            assertEquals(SteamWarm.HELLO_MAGIC, ByteBuffer.wrap(steam.hellos.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt());
            assertEquals("42.21\0", new String(steam.hellos.get(0), 8, 6));
            await(() -> steam.hellos.size() >= 3); // keepalives
            assertTrue(log.toString().contains("[ChadBootFast] steamwarm: P2P session warm for steamID=" + SERVER + " in "));

            steam.answer = false; // the next hello stays in flight until the reply comes
            int sent = steam.hellos.size();
            // Waits until the unanswered hello has really gone out, so that it is in flight when
            // UdpEngine is built.
            await(() -> steam.hellos.size() > sent);
            // The reply comes 300 ms later from another thread; the UdpEngine constructor must
            // wait for it, as the "drained in-flight" line with warm=true shows.
            new Thread(() -> { sleep(300); steam.reply(); }).start();
            UdpEngine udp = new UdpEngine(0, 0, 1, "", false);
            assertTrue(log.toString().contains("steamwarm: drained in-flight pre-warm before UdpEngine start in "), log.toString());
            assertTrue(log.toString().contains("(warm=true)"));
            // Connects to a bound loopback port that never answers, so the connect has a real
            // target.
            udp.Connect("127.0.0.1", dead.getLocalPort(), "", false);
            int paused = steam.hellos.size();
            Thread.sleep(300);
            assertEquals(paused, steam.hellos.size()); // nothing is sent while the game connects
            steam.answer = true;
            udp.Shutdown();
            await(() -> steam.hellos.size() > paused);
            assertEquals(dead.getLocalPort(), steam.queried.get(steam.queried.size() - 1).get(0).getPort()); // Connect's target first
        } finally {
            // Runs even when an assertion fails, so the transport and timing overrides do not
            // outlast this block; stdout is restored after it.
            SteamWarm.resetForTest();
            System.setOut(console);
        }
        // With chad.bootfast.steamwarm=off, a later init must leave the status idle.
        System.setProperty("chad.bootfast.steamwarm", "off");
        SteamUtils.init();
        assertEquals("idle", SteamWarm.getLastStatus());
    }

    /**
     * Wraps the checked exception so the call fits in a Runnable lambda.
     */
    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }
}
