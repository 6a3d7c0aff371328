/*
 * Keeps a Steam P2P session to the likely game server open before the game connects, from a single
 * daemon worker thread. The worker resolves a Steam ID through UDP A2S_INFO, sends a 24-byte hello
 * over Steam P2P, polls for a reply carrying the hello magic, and then either waits for the
 * keepalive interval or retries. The game's UdpEngine hooks coordinate with the worker through
 * LOCK: onUdpEngineStart raises gameConnecting and waits for the inFlight hello to settle, and
 * onUdpEngineShutdown clears it and schedules the next pre-warm. All Steam calls go through the
 * Transport interface, so tests can swap the native FfmTransport for a stub before the worker
 * starts.
 */
package chad.bootfast;

import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zombie.core.Core;
import zombie.core.znet.SteamUtils;
import zombie.network.GameServer;

/**
 * <h2>SteamWarm — P2P pre-warm for the next connect</h2>
 *
 * <p>A background daemon thread (started from {@link #onSteamUtilsInitExit}) keeps a Steam
 * P2P session to the target server open before the game connects:</p>
 *
 * <ol>
 *   <li>Resolves the server's Steam ID with an A2S_INFO query against each candidate
 *       (override from {@link #onUdpEngineConnect} → {@code chad.steamwarm.server} property →
 *       {@code +connect} argument → built-in defaults).</li>
 *   <li>Sends a hello packet with {@code SendP2PPacket} (reliable, channel 0) to that Steam ID.</li>
 *   <li>Waits for a reply carrying {@link #HELLO_MAGIC}; type {@link #SERVER_INFO_TYPE} marks
 *       the session as warm, after which the hello is repeated every
 *       {@link #KEEPALIVE_INTERVAL_MS}.</li>
 * </ol>
 *
 * <p>Pre-warming pauses while the game's own UdpEngine is connecting and while the Steam
 * client reports {@code BLoggedOn=false}.</p>
 *
 * <h3>Opt-out</h3>
 *
 * Run with {@code -Dchad.bootfast.steamwarm=off} or {@code -Dchad.steamwarm=off}, or create
 * {@code <user.home>/Zomboid/chad-bootfast-steamwarm.off} or
 * {@code <user.home>/Zomboid/chad-steamwarm.off} to disable.
 */
public final class SteamWarm {

    private SteamWarm() {
    }

    // ── P2P hello packet ─────────────────────────────────────────────────────

    /** Magic number at offset 0 of every hello packet; replies must carry it as well. */
    public static final int HELLO_MAGIC = 0xFEE1DEAD;
    /**
     * Written little-endian at offset 4 of the hello, right after HELLO_MAGIC.
     */
    public static final int HELLO_TYPE = 0x0001;

    // ── Reply type that marks the session as warm ──
    public static final int SERVER_INFO_TYPE = 0x0065;
    public static final int VERSION_MISMATCH_TYPE = 1;

    /**
     * Passed as the send type of every hello, together with CHANNEL_0.
     */
    public static final int EP2P_SEND_RELIABLE = 2;
    /**
     * The same channel is used for sending hellos and for every read and drain, so any packet
     * queued on it is consumed by this class.
     */
    public static final int CHANNEL_0 = 0;

    /**
     * The two defaults come last in resolveTargets, after the connect override, the system
     * property and the +connect argument.
     */
    public static final String DEFAULT_PRIMARY_SERVER = "203.0.113.10:16261";
    public static final String DEFAULT_FALLBACK_SERVER = "game-server.example:16261";

    // ── Tunables ─────────────────────────────────────────────────────────────

    /** Wait between pre-warms while the session is warm and the game is not connecting. */
    public static long KEEPALIVE_INTERVAL_MS = 45_000L;

    /** Delay after {@link #onUdpEngineShutdown} before the next pre-warm fires. */
    public static long REWARM_DELAY_MS = 1_600L;

    /**
     * Maximum time to wait for one hello round-trip, and for an in-flight pre-warm to finish
     * in {@link #onUdpEngineStart}.
     */
    public static long DRAIN_TIMEOUT_MS = 6_500L;

    /**
     * Fixed A2S_INFO request. queryA2sSteamId sends it as is, and after a challenge reply it
     * resends it with four challenge bytes appended.
     */
    private static final byte[] A2S_INFO_REQ = new byte[]{
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'T', 'S', 'o', 'u',
            'r', 'c', 'e', ' ', 'E', 'n', 'g', 'i',
            'n', 'e', ' ', 'Q', 'u', 'e', 'r', 'y', 0x00
    };

    // ── Shared state ─────────────────────────────────────────────────────────

    private static final Object LOCK = new Object();
    /**
     * workerStarted, gameConnecting, inFlight and inFlightSteamId are only read or written while
     * holding LOCK.
     */
    private static boolean workerStarted = false;
    /**
     * True from onUdpEngineStart until onUdpEngineShutdown. While it is set the worker sends no
     * new hello, and a timed-out pre-warm leaves the session open.
     */
    private static boolean gameConnecting = false;
    /**
     * True from just before a hello is sent until a matching reply arrives, the worker times out,
     * or onUdpEngineStart gives up on it. onUdpEngineStart waits for it to clear.
     */
    private static boolean inFlight = false;
    private static long inFlightSteamId = 0L;

    /**
     * These diagnostics are volatile so the getters can read them without LOCK. Values the worker
     * sets together may be read mid-update.
     */
    private static volatile boolean warmReady = false;
    private static volatile long warmSteamId = 0L;
    private static volatile long lastWarmRttMs = 0L;
    private static volatile String lastStatus = "idle";
    /**
     * Monotonic milliseconds (nanoTime / 1e6) before which the worker may not start a pre-warm. A
     * value of 0 or any past time means no delay.
     */
    private static long nextWarmAtMs = 0L;

    /**
     * Set by onUdpEngineConnect and never cleared by the shutdown hook, so the last connect target
     * stays first in later resolveTargets calls.
     */
    private static volatile String overrideHost = null;
    private static volatile int overridePort = 0;

    /** Transport used instead of {@link FfmTransport} when set (tests). */
    private static Transport customTransport = null;

    /** Sets the transport that {@link #workerLoop} uses instead of {@link FfmTransport}. */
    static void setTransportForTest(Transport t) {
        // Taken under LOCK because workerLoop reads customTransport under LOCK, once, when it
        // starts. Setting it after the worker has started has no effect on that worker.
        synchronized (LOCK) {
            customTransport = t;
        }
    }

    /**
     * Test-only reset: clears worker/game state and the transport override so
     * {@link #startWorkerIfNeeded} starts a fresh worker.
     */
    static void resetForTest() {
        // Clearing workerStarted, followed by notifyAll, makes a running worker return at its next
        // LOCK check. A worker blocked in an A2S query or a sleep returns only when it next enters
        // LOCK.
        synchronized (LOCK) {
            workerStarted = false;
            gameConnecting = false;
            inFlight = false;
            inFlightSteamId = 0L;
            warmReady = false;
            warmSteamId = 0L;
            lastWarmRttMs = 0L;
            lastStatus = "idle";
            nextWarmAtMs = 0L;
            overrideHost = null;
            overridePort = 0;
            customTransport = null;
            LOCK.notifyAll();
        }
    }

    // ── Diagnostics getters ──────────────────────────────────────────────────

    public static boolean isWarmReady() {
        // Volatile read with no locking. The value may lag the worker by one update.
        return warmReady;
    }

    public static long getWarmSteamId() {
        return warmSteamId;
    }

    public static long getLastWarmRttMs() {
        return lastWarmRttMs;
    }

    public static String getLastStatus() {
        return lastStatus;
    }

    /**
     * Rechecked on every call, so creating or deleting a flag file affects the next
     * onSteamUtilsInitExit. The two properties are checked before the two files, and only the
     * exact text "off" (any case) disables.
     */
    public static boolean steamWarmOff() {
        String prop = System.getProperty("chad.bootfast.steamwarm", "");
        if ("off".equalsIgnoreCase(prop)) {
            return true;
        }
        prop = System.getProperty("chad.steamwarm", "");
        if ("off".equalsIgnoreCase(prop)) {
            return true;
        }
        String home = System.getProperty("user.home", "");
        File flag1 = new File(home, "Zomboid" + File.separator + "chad-bootfast-steamwarm.off");
        if (flag1.exists()) {
            return true;
        }
        File flag2 = new File(home, "Zomboid" + File.separator + "chad-steamwarm.off");
        return flag2.exists();
    }

    // ── Packet encode / decode ───────────────────────────────────────────────

    public static byte[] buildHelloPacket(String gameVersion) {
        // Layout: magic at bytes 0..3, type at 4..7, version text at 8..22, and byte 23 left zero.
        // The size matches the 24-byte helloSeg that FfmTransport.sendP2PPacket copies into.
        byte[] packet = new byte[24];
        ByteBuffer buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(0, HELLO_MAGIC);
        buf.putInt(4, HELLO_TYPE);
        // Null or empty input falls back to a built-in version string, so the version field is
        // never all zero.
        String gv = (gameVersion == null || gameVersion.isEmpty()) ? "42.21" : gameVersion;
        byte[] vb = gv.getBytes(StandardCharsets.UTF_8);
        // Copies at most 15 bytes, so the text never reaches byte 23. For example, "42.21" fills
        // bytes 8..12 and leaves 13..23 zero, while a 20-byte version is cut to its first 15
        // bytes.
        System.arraycopy(vb, 0, packet, 8, Math.min(vb.length, 15));
        return packet;
    }

    /**
     * Walks an A2S_INFO reply to its extra-data Steam ID and returns 0 on any shape it cannot
     * follow. Only bytes below length are trusted, not the full array.
     */
    public static long parseA2sSteamId(byte[] response, int length) {
        if (response == null || length < 25) return 0L;
        // A reply must start with four 0xFF bytes and an info header byte of 0x49; a challenge or
        // other reply yields 0.
        if ((response[0] & 0xFF) != 0xFF || (response[1] & 0xFF) != 0xFF
                || (response[2] & 0xFF) != 0xFF || (response[3] & 0xFF) != 0xFF
                || (response[4] & 0xFF) != 0x49) return 0L;
        // Position 6 follows the header and the one-byte protocol field. The loop then skips four
        // NUL-terminated strings, failing if the data ends inside or right after any of them.
        int pos = 6;
        for (int i = 0; i < 4; i++) {
            while (pos < length && response[pos] != 0) pos++;
            pos++;
            if (pos >= length) return 0L;
        }
        // Skips the nine fixed-size bytes between the fourth string and the version string.
        pos += 9;
        if (pos >= length) return 0L;
        while (pos < length && response[pos] != 0) pos++;
        pos++;
        if (pos >= length) return 0L;
        // The extra-data flag byte decides what follows the version string. Bit 0x80 adds two port
        // bytes that are skipped; bit 0x10 adds an 8-byte little-endian Steam ID. For example, a
        // flag of 0x90 skips two bytes and reads the next eight, while a flag of 0x80 alone
        // returns 0.
        int edf = response[pos++] & 0xFF;
        if ((edf & 0x80) != 0) pos += 2;
        if ((edf & 0x10) != 0 && pos + 8 <= length) {
            return ByteBuffer.wrap(response, pos, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        }
        return 0L;
    }

    /**
     * Each receive blocks up to timeoutMs, so a challenge round can take close to twice that.
     * Every failure, including a timeout or an unresolvable send, comes back as 0, not an
     * exception.
     */
    public static long queryA2sSteamId(InetSocketAddress addr, int timeoutMs) {
        try (DatagramSocket ds = new DatagramSocket()) {
            ds.setSoTimeout(timeoutMs);
            ds.send(new DatagramPacket(A2S_INFO_REQ, A2S_INFO_REQ.length, addr));
            byte[] buf = new byte[4096];
            DatagramPacket rx = new DatagramPacket(buf, buf.length);
            ds.receive(rx);
            int len = rx.getLength();
            // A reply with 0x41 at byte 4 is an A2S challenge. The request is sent again with that
            // reply's bytes 5..8 appended, and the second reply is parsed instead.
            if (len >= 9 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFF
                    && (buf[2] & 0xFF) == 0xFF && (buf[3] & 0xFF) == 0xFF
                    && (buf[4] & 0xFF) == 0x41) {
                byte[] req = new byte[A2S_INFO_REQ.length + 4];
                System.arraycopy(A2S_INFO_REQ, 0, req, 0, A2S_INFO_REQ.length);
                System.arraycopy(buf, 5, req, A2S_INFO_REQ.length, 4);
                ds.send(new DatagramPacket(req, req.length, addr));
                // Resets the packet length so the second receive can use the full 4096-byte
                // buffer, not the first reply's length.
                rx.setLength(buf.length);
                ds.receive(rx);
                len = rx.getLength();
            }
            return parseA2sSteamId(buf, len);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Builds the ordered, duplicate-free list of targets the worker queries until one yields a
     * Steam ID. Order: the connect override, then the chad.steamwarm.server property, then the
     * +connect argument, then the two defaults. Any entry that cannot be parsed or resolved is
     * dropped.
     */
    static List<InetSocketAddress> resolveTargets() {
        List<InetSocketAddress> out = new ArrayList<>(3);
        String h = overrideHost;
        int p = overridePort;
        if (h != null && !h.isEmpty() && p > 0) {
            addTarget(out, h, p);
        }
        String prop = System.getProperty("chad.steamwarm.server", "").trim();
        if (!prop.isEmpty()) {
            addHostPort(out, prop);
        }
        // Reads the launch command line, which the JVM exposes as sun.java.command. The offset 9
        // is the length of "+connect ". For example, "... +connect host:16261 -x" yields
        // "host:16261".
        String cmd = System.getProperty("sun.java.command", "");
        int idx = cmd.indexOf("+connect ");
        if (idx >= 0) {
            String rest = cmd.substring(idx + 9).trim();
            int sp = rest.indexOf(' ');
            addHostPort(out, sp > 0 ? rest.substring(0, sp) : rest);
        }
        addHostPort(out, DEFAULT_PRIMARY_SERVER);
        addHostPort(out, DEFAULT_FALLBACK_SERVER);
        return out;
    }

    private static void addHostPort(List<InetSocketAddress> out, String hp) {
        // Splits on the last colon. A missing colon, a colon at index 0 (":16261") or a trailing
        // colon ("host:") is ignored, and so is a port that is not a number.
        int colon = hp.lastIndexOf(':');
        if (colon <= 0 || colon == hp.length() - 1) return;
        try {
            addTarget(out, hp.substring(0, colon).trim(),
                    Integer.parseInt(hp.substring(colon + 1).trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    private static void addTarget(List<InetSocketAddress> out, String host, int port) {
        try {
            // Constructing the address resolves the host name, so this call can block on DNS. A
            // port outside 0..65535 throws and is swallowed, and unresolved addresses are not
            // added.
            InetSocketAddress a = new InetSocketAddress(host, port);
            if (!a.isUnresolved() && !out.contains(a)) out.add(a);
        } catch (Throwable ignored) {
        }
    }

    // ── Hooks ────────────────────────────────────────────────────────────────

    /**
     * Entry point for {@code SteamUtils.init} exit. Starts the worker unless disabled or
     * running as a server; sets {@code lastStatus} to "nosteam" if Steam mode is off.
     */
    public static void onSteamUtilsInitExit() {
        // Checked before touching any game class, so a disabled pre-warm never starts the worker
        // or changes lastStatus.
        if (steamWarmOff()) {
            return;
        }
        // Game class access is wrapped because any failure here should only skip the pre-warm, not
        // break SteamUtils init. Dedicated servers and non-Steam mode never start the worker.
        try {
            if (GameServer.server) {
                return;
            }
            if (!SteamUtils.isSteamModeEnabled()) {
                lastStatus = "nosteam";
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        startWorkerIfNeeded();
    }

    static void startWorkerIfNeeded() {
        // Idempotent under LOCK: only the first call after class load, or after resetForTest,
        // starts a worker. It is a daemon thread so it never keeps the JVM alive.
        synchronized (LOCK) {
            if (workerStarted) return;
            workerStarted = true;
            Thread t = new Thread(SteamWarm::workerLoop, "ChadSteamWarm");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Marks the game as connecting and waits up to {@link #DRAIN_TIMEOUT_MS} for any in-flight
     * pre-warm to finish its hello round-trip. If the wait times out, the pre-warm is dropped
     * and its P2P session closed. Does nothing when {@code skip} is true.
     */
    public static void onUdpEngineStart(boolean skip) {
        if (skip) return;
        try {
            // Deadlines here and in the worker are monotonic milliseconds taken from nanoTime, so
            // changes to the wall clock do not affect them.
            long t0 = System.nanoTime() / 1_000_000L;
            boolean drained = false;
            synchronized (LOCK) {
                gameConnecting = true;
                // Wakes a worker sleeping in a keepalive or retry wait, so it sees gameConnecting
                // and parks instead of sending a new hello.
                LOCK.notifyAll();
                // When the worker was never given a working transport, INSTANCE may be null. The t
                // != null check then skips the session close.
                Transport t = (customTransport != null) ? customTransport : FfmTransport.INSTANCE;
                long deadline = t0 + DRAIN_TIMEOUT_MS;
                // The worker clears inFlight and calls notifyAll on a reply or on its own timeout.
                // Its timeout counts from the send, while this deadline counts from this call, so
                // the worker usually settles first. For example, a hello sent 2000 ms earlier
                // times out in the worker about 4500 ms from now, before this 6500 ms deadline.
                while (inFlight) {
                    drained = true;
                    long remain = deadline - (System.nanoTime() / 1_000_000L);
                    if (remain <= 0L) {
                        // Drain timed out: give up the pre-warm, close its session and
                        // discard any pending reply.
                        long sid = inFlightSteamId;
                        inFlight = false;
                        warmReady = false;
                        if (t != null && sid != 0L) {
                            try {
                                t.closeP2PSession(sid);
                                while (t.readP2PPacket(CHANNEL_0) != null) { /* drain */ }
                            } catch (Throwable ignored) {
                            }
                        }
                        LOCK.notifyAll();
                        break;
                    }
                    try {
                        LOCK.wait(remain);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops waiting. gameConnecting stays true
                        // and inFlight may remain set.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (drained) {
                long elapsed = (System.nanoTime() / 1_000_000L) - t0;
                System.out.println("[ChadBootFast] steamwarm: drained in-flight pre-warm before UdpEngine start in "
                        + elapsed + " ms (warm=" + warmReady + ")");
            }
        } catch (Throwable ignored) {
        }
    }

    /** Records the host and port being connected to as the first pre-warm target. */
    public static void onUdpEngineConnect(String ip, int port) {
        // A null, empty or non-positive target keeps the previous override. The drain in
        // onUdpEngineStart runs either way.
        if (ip != null && !ip.isEmpty() && port > 0) {
            overrideHost = ip;
            overridePort = port;
        }
        onUdpEngineStart(false);
    }

    /** Ends the connecting phase and schedules the next pre-warm after {@link #REWARM_DELAY_MS}. */
    public static void onUdpEngineShutdown() {
        synchronized (LOCK) {
            // Returns early unless a start or connect hook ran first, so a stray shutdown does not
            // push back nextWarmAtMs. For example, a shutdown at t = 10000 ms makes the worker
            // wait until 11600 ms.
            if (!gameConnecting) return;
            gameConnecting = false;
            warmReady = false;
            nextWarmAtMs = System.nanoTime() / 1_000_000L + REWARM_DELAY_MS;
            LOCK.notifyAll();
        }
    }

    // ── Worker ───────────────────────────────────────────────────────────────

    private static void workerLoop() {
        // The transport is chosen once per worker. A test transport must therefore be set before
        // startWorkerIfNeeded, and a failed native bind stops the worker for good with an
        // "unavailable" status.
        Transport transport;
        synchronized (LOCK) {
            if (customTransport != null) {
                transport = customTransport;
            } else {
                transport = FfmTransport.init();
            }
        }
        if (transport == null) {
            lastStatus = "unavailable (FFM bind failed)";
            System.out.println("[ChadBootFast] steamwarm: " + lastStatus);
            return;
        }

        boolean notLoggedOnWarned = false;
        while (true) {
            try {
                // Gate on entry to each pass: stop if reset, park while the game is connecting,
                // and wait out nextWarmAtMs. The wait can end early on notifyAll, so the checks
                // run again from the loop top.
                synchronized (LOCK) {
                    if (!workerStarted) return;
                    while (gameConnecting) {
                        LOCK.wait();
                        if (!workerStarted) return;
                    }
                    long now = System.nanoTime() / 1_000_000L;
                    if (now < nextWarmAtMs) {
                        LOCK.wait(nextWarmAtMs - now);
                        if (!workerStarted) return;
                        continue; // re-key entry conditions
                    }
                }

                // Polls logon once a second and logs the warning only once per logged-off stretch.
                // The matching "resuming" message is printed when logon returns.
                if (!transport.isLoggedOn()) {
                    if (!notLoggedOnWarned) {
                        notLoggedOnWarned = true;
                        lastStatus = "waiting for Steam logon (BLoggedOn=false)";
                        System.out.println("[ChadBootFast] steamwarm WARNING: Steam client is NOT "
                                + "logged on to Steam CM (BLoggedOn=false; check for steamcmd "
                                + "'Session Replaced'); P2P joins will time out until Steam "
                                + "reconnects");
                    }
                    synchronized (LOCK) {
                        if (!workerStarted) return;
                        LOCK.wait(1000L);
                    }
                    continue;
                } else if (notLoggedOnWarned) {
                    notLoggedOnWarned = false;
                    System.out.println("[ChadBootFast] steamwarm: Steam client logged on "
                            + "(BLoggedOn=true); resuming P2P pre-warm");
                }

                long a2sStart = System.nanoTime() / 1_000_000L;
                // The A2S query runs without LOCK, because it can block for seconds (up to about
                // 1.5 s per receive per target). The hooks can run meanwhile, which is why
                // gameConnecting is checked again below.
                long steamId = transport.queryServerSteamId(resolveTargets());
                long a2sMs = (System.nanoTime() / 1_000_000L) - a2sStart;
                if (steamId == 0L) {
                    lastStatus = "A2S query failed";
                    synchronized (LOCK) {
                        if (!workerStarted) return;
                        LOCK.wait(3000L);
                    }
                    continue;
                }

                byte[] hello = buildHelloPacket(transport.getGameVersion());

                long sendAt;
                synchronized (LOCK) {
                    if (!workerStarted) return;
                    // The game began connecting during the query. The worker goes back to the loop
                    // top without sending, where it parks in the gameConnecting wait.
                    if (gameConnecting) {
                        continue; // abort cleanly; outer loop will re-evaluate.
                    }
                    // Stale packets on channel 0 are dropped before the send, so an old reply
                    // cannot be taken as this hello's answer.
                    while (transport.readP2PPacket(CHANNEL_0) != null) {
                        // drain pending
                    }
                    // inFlight and inFlightSteamId are set before the send and in the same locked
                    // block. onUdpEngineStart then either runs before the hello exists or sees it
                    // in flight with the ID it needs to close.
                    inFlight = true;
                    inFlightSteamId = steamId;

                    sendAt = System.nanoTime() / 1_000_000L;
                    // On failure, inFlight is cleared and waiters are notified, then the worker
                    // waits three seconds. The wait releases LOCK, so the hooks can still run.
                    if (!transport.sendP2PPacket(steamId, hello, EP2P_SEND_RELIABLE, CHANNEL_0)) {
                        inFlight = false;
                        inFlightSteamId = 0L;
                        lastStatus = "SendP2PPacket failed";
                        LOCK.notifyAll();
                        LOCK.wait(3000L);
                        continue;
                    }
                }

                boolean gotReply = false;
                DrainedPacket reply = null;
                long rttMs = 0L;
                // Polls every 5 ms until DRAIN_TIMEOUT_MS after the send. LOCK is held only while
                // reading, so onUdpEngineStart can get in between polls and drop the pre-warm.
                while ((System.nanoTime() / 1_000_000L) - sendAt < DRAIN_TIMEOUT_MS) {
                    synchronized (LOCK) {
                        if (!workerStarted) return;
                        if (!inFlight) break; // pre-warm dropped by onUdpEngineStart
                        DrainedPacket p;
                        while ((p = transport.readP2PPacket(CHANNEL_0)) != null) {
                            // A reply is accepted if it carries HELLO_MAGIC and comes from the
                            // queried Steam ID, or reports no sender (0). Packets that fail this
                            // test are read and discarded.
                            if (p.magic == HELLO_MAGIC
                                    && (p.remoteSteamId == 0L || p.remoteSteamId == steamId)) {
                                reply = p;
                                rttMs = (System.nanoTime() / 1_000_000L) - sendAt;
                                gotReply = true;
                                inFlight = false;
                                inFlightSteamId = 0L;
                                warmSteamId = steamId;
                                lastWarmRttMs = rttMs;
                                // Any accepted reply ends the round-trip and updates warmSteamId
                                // and the RTT. Only SERVER_INFO_TYPE sets warmReady, so success
                                // after any other type skips the keepalive wait and the next pass
                                // re-queries and resends at once.
                                if (p.type == SERVER_INFO_TYPE) {
                                    lastStatus = "warm (steamID=" + steamId + ", rtt=" + rttMs
                                            + "ms, a2s=" + a2sMs + "ms)";
                                    warmReady = true;
                                } else {
                                    lastStatus = "reply type=0x" + Integer.toHexString(p.type)
                                            + " in " + rttMs + "ms";
                                    warmReady = false;
                                }
                                LOCK.notifyAll();
                                break;
                            }
                        }
                        if (gotReply) break;
                    }
                    Thread.sleep(5L);
                }

                if (!gotReply || reply == null) {
                    synchronized (LOCK) {
                        // inFlight is still set only if nothing else settled this hello. If
                        // onUdpEngineStart already dropped it, that hook has done the cleanup.
                        if (inFlight) {
                            inFlight = false;
                            inFlightSteamId = 0L;
                            warmReady = false;
                            // The session is not closed while the game is connecting, so a session
                            // the game may be using is not torn down.
                            if (!gameConnecting) {
                                try {
                                    transport.closeP2PSession(steamId);
                                    while (transport.readP2PPacket(CHANNEL_0) != null) {
                                        // drain pending
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            LOCK.notifyAll();
                        }
                        lastStatus = "timeout waiting for 0x65 reply";
                        if (!workerStarted) return;
                        // The three-second retry wait is skipped while connecting; the loop top
                        // parks on gameConnecting instead.
                        if (!gameConnecting) {
                            LOCK.wait(3000L);
                        }
                    }
                    continue;
                }

                // Success — log concisely.
                String sessionInfo = "state=n/a";
                // Session state is used only for the log line, and a null result prints
                // "state=n/a".
                SessionInfo s = transport.getSessionState(steamId);
                if (s != null) {
                    sessionInfo = "active=" + s.active + " relay=" + s.relay
                            + " err=" + s.error;
                }
                if (reply.type == SERVER_INFO_TYPE) {
                    System.out.println("[ChadBootFast] steamwarm: P2P session warm for steamID="
                            + steamId + " in " + rttMs + " ms (a2s=" + a2sMs + " ms, "
                            + sessionInfo + ")");
                } else {
                    System.out.println("[ChadBootFast] steamwarm: server replied type=0x"
                            + Integer.toHexString(reply.type) + " (" + reply.size
                            + "B) in " + rttMs + " ms");
                }

                synchronized (LOCK) {
                    if (!workerStarted) return;
                    // The keepalive wait ends early on notifyAll, for example when
                    // onUdpEngineStart sets gameConnecting.
                    if (warmReady && !gameConnecting) {
                        LOCK.wait(KEEPALIVE_INTERVAL_MS);
                    }
                }
                // Loop top will send a keepalive hello next iteration.
            } catch (InterruptedException ie) {
                // An interrupt during any wait or sleep ends the worker thread. It is not
                // restarted unless workerStarted is cleared again.
                return;
            } catch (Throwable t) {
                // Any other failure is recorded in lastStatus and retried after three seconds.
                lastStatus = "error: " + t;
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    // ── Transport SPI ────────────────────────────────────────────────────────

    /**
     * Indirection over the underlying Steam Networking + A2S transport. Test code can
     * inject a stub so {@link #workerLoop} can be driven without FFM. The production
     * {@link FfmTransport} does the actual Steam calls.
     */
    public interface Transport {
        /**
         * Returns true iff the Steam client is logged on to Steam. Pre-warm holds off while
         * this is false. Implementations that can't read this flag should default to
         * `true` (don't block).
         */
        boolean isLoggedOn();

        /**
         * Returns the destination's Steam ID via UDP A2S_INFO, or 0 if nothing answered.
         * Implementations should iterate `targets` and return on first success.
         */
        long queryServerSteamId(List<InetSocketAddress> targets);

        /** Returns the local game version to embed in the hello packet. Never null. */
        String getGameVersion();

        /** Fires one hello packet. Returns true on success. */
        boolean sendP2PPacket(long steamId, byte[] data, int sendType, int channel);

        /** Non-blocking drain. Returns null if no packet is waiting. */
        DrainedPacket readP2PPacket(int channel);

        /** Optional cleanup — non-fatal on failure. */
        void closeP2PSession(long steamId);

        /**
         * P2P session state. Returns (active, connecting, error, relay) from bytes 0..3 of
         * Steam's session state struct, or null if unavailable. Used for logging only.
         */
        SessionInfo getSessionState(long steamId);
    }

    /** Decoded packet returned by {@link Transport#readP2PPacket}. */
    public static final class DrainedPacket {
        /**
         * First four bytes of the packet, read in native byte order; 0 when the packet is shorter
         * than four bytes.
         */
        public final int magic;
        /**
         * Bytes 4..7 of the packet, read in native byte order; 0 when the packet is shorter than
         * eight bytes.
         */
        public final int type;
        /**
         * Byte count reported by Steam for the packet. It may exceed the 4096 bytes that were
         * read.
         */
        public final int size;
        /**
         * Sender reported by Steam. FfmTransport zeroes it before each read, so 0 means none was
         * written.
         */
        public final long remoteSteamId;

        public DrainedPacket(int magic, int type, int size, long remoteSteamId) {
            this.magic = magic;
            this.type = type;
            this.size = size;
            this.remoteSteamId = remoteSteamId;
        }
    }

    /** Decoded P2P session state, used by {@link #workerLoop} for logging. */
    public static final class SessionInfo {
        /**
         * Bytes 0..3 of the session state buffer, each read as an unsigned value from 0 to 255.
         */
        public final int active;
        public final int connecting;
        public final int error;
        public final int relay;

        public SessionInfo(int active, int connecting, int error, int relay) {
            this.active = active;
            this.connecting = connecting;
            this.error = error;
            this.relay = relay;
        }
    }

    // ── FfmTransport (production) ────────────────────────────────────────────

    /**
     * Production Transport that calls Steam's flat P2P networking functions through the
     * {@code java.lang.foreign} API.
     */
    static final class FfmTransport implements Transport {
        /**
         * Memoized instance built by init. onUdpEngineStart reads it directly to close a session
         * that timed out while draining.
         */
        static volatile FfmTransport INSTANCE = null;

        private final MemorySegment steamNet;
        private final MemorySegment steamUser;
        private final java.lang.invoke.MethodHandle mhBLoggedOn;
        private final java.lang.invoke.MethodHandle mhSendP2P;
        private final java.lang.invoke.MethodHandle mhIsAvail;
        private final java.lang.invoke.MethodHandle mhReadP2P;
        private final java.lang.invoke.MethodHandle mhCloseP2P;
        private final java.lang.invoke.MethodHandle mhGetState;

        /**
         * A shared arena, so the worker thread and the hook threads can both use these segments.
         * The send, receive, size and sender buffers are reused on every call, so calls must not
         * overlap; every read and send in this file is made while holding LOCK.
         */
        private final Arena arena;
        private final MemorySegment helloSeg;
        private final MemorySegment recvBufSeg;
        private final MemorySegment msgSizeSeg;
        private final MemorySegment remoteSidSeg;
        private final MemorySegment sessStateSeg;

        private FfmTransport(MemorySegment steamNet, MemorySegment steamUser,
                             java.lang.invoke.MethodHandle mhBLoggedOn,
                             java.lang.invoke.MethodHandle mhSendP2P,
                             java.lang.invoke.MethodHandle mhIsAvail,
                             java.lang.invoke.MethodHandle mhReadP2P,
                             java.lang.invoke.MethodHandle mhCloseP2P,
                             java.lang.invoke.MethodHandle mhGetState) {
            this.steamNet = steamNet;
            this.steamUser = steamUser;
            this.mhBLoggedOn = mhBLoggedOn;
            this.mhSendP2P = mhSendP2P;
            this.mhIsAvail = mhIsAvail;
            this.mhReadP2P = mhReadP2P;
            this.mhCloseP2P = mhCloseP2P;
            this.mhGetState = mhGetState;
            this.arena = Arena.ofShared();
            // 24 bytes, to match the hello packet. A longer data array fails the copy and
            // sendP2PPacket returns false.
            this.helloSeg = arena.allocate(24, 8);
            this.recvBufSeg = arena.allocate(4096, 8);
            this.msgSizeSeg = arena.allocate(ValueLayout.JAVA_INT);
            this.remoteSidSeg = arena.allocate(ValueLayout.JAVA_LONG);
            this.sessStateSeg = arena.allocate(32, 8);
        }

        /**
         * Safe to call from any thread. Memoizes; returns null if the FFM bind fails
         * (symbol missing / SteamNetworking returns null / etc).
         */
        static FfmTransport init() {
            // Returns the cached instance once one has been built. A failed bind is not cached, so
            // a later call tries again.
            if (INSTANCE != null) return INSTANCE;
            try {
                Linker linker = Linker.nativeLinker();
                SymbolLookup loaderLookup = SymbolLookup.loaderLookup();
                SymbolLookup defaultLookup = linker.defaultLookup();

                // Libraries loaded by this class loader first, then the linker's default lookup.
                final SymbolLookup s = name -> loaderLookup.find(name).or(() -> defaultLookup.find(name));

                // Interface accessors
                MethodHandle getNetworking = linker.downcallHandle(
                        s.find("SteamAPI_SteamNetworking_v006").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.ADDRESS));
                MethodHandle gsu = linker.downcallHandle(
                        s.find("SteamAPI_SteamUser_v023").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.ADDRESS));

                // A NULL networking pointer aborts the bind. A NULL user pointer is allowed, and
                // isLoggedOn then reports true.
                MemorySegment sn = (MemorySegment) getNetworking.invokeExact();
                MemorySegment su = (MemorySegment) gsu.invokeExact();
                if (sn == null || MemorySegment.NULL.equals(sn)) {
                    return null;
                }

                // If any symbol below is missing, orElseThrow throws NoSuchElementException. The
                // catch logs it and returns null, so the class binds either all functions or none.
                MethodHandle mhBLOG = linker.downcallHandle(
                        s.find("SteamAPI_ISteamUser_BLoggedOn").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN,
                                ValueLayout.ADDRESS));
                // Arguments in order: interface pointer, destination Steam ID, data pointer,
                // length, send type, channel.
                MethodHandle mhSend = linker.downcallHandle(
                        s.find("SteamAPI_ISteamNetworking_SendP2PPacket").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN,
                                ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
                                ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                                ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
                MethodHandle mhAvail = linker.downcallHandle(
                        s.find("SteamAPI_ISteamNetworking_IsP2PPacketAvailable").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN,
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
                // Arguments in order: interface pointer, buffer, buffer capacity, out size, out
                // sender ID, channel.
                MethodHandle mhRead = linker.downcallHandle(
                        s.find("SteamAPI_ISteamNetworking_ReadP2PPacket").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN,
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                                ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
                                ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
                MethodHandle mhClose = linker.downcallHandle(
                        s.find("SteamAPI_ISteamNetworking_CloseP2PSessionWithUser").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN,
                                ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
                MethodHandle mhState = linker.downcallHandle(
                        s.find("SteamAPI_ISteamNetworking_GetP2PSessionState").orElseThrow(),
                        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN,
                                ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS));

                INSTANCE = new FfmTransport(sn, su, mhBLOG, mhSend, mhAvail, mhRead, mhClose, mhState);
                return INSTANCE;
            } catch (Throwable t) {
                System.out.println("[ChadBootFast] steamwarm FFM init failed: " + t);
                return null;
            }
        }

        @Override
        public boolean isLoggedOn() {
            // A missing user interface or a failed call counts as logged on, so the worker never
            // blocks for those reasons.
            if (steamUser == null || MemorySegment.NULL.equals(steamUser)) return true; // don't block
            try {
                return (boolean) mhBLoggedOn.invokeExact(steamUser);
            } catch (Throwable t) {
                return true; // don't block on transient FFM failures
            }
        }

        @Override
        public long queryServerSteamId(List<InetSocketAddress> targets) {
            // Targets are tried in resolveTargets order, stopping at the first non-zero ID. With
            // 1500 ms per receive, three silent targets cost about 4.5 s.
            for (InetSocketAddress addr : targets) {
                long id = SteamWarm.queryA2sSteamId(addr, 1500);
                if (id != 0L) return id;
            }
            return 0L;
        }

        @Override
        public String getGameVersion() {
            try {
                String v = Core.getInstance().getVersionNumber();
                // Falls back to the same default string as buildHelloPacket when the version is
                // null, empty or cannot be read.
                return (v == null || v.isEmpty()) ? "42.21" : v;
            } catch (Throwable t) {
                return "42.21";
            }
        }

        @Override
        public boolean sendP2PPacket(long steamId, byte[] data, int sendType, int channel) {
            try {
                MemorySegment.copy(data, 0, helloSeg, ValueLayout.JAVA_BYTE, 0L, data.length);
                return (boolean) mhSendP2P.invokeExact(steamNet, steamId,
                        helloSeg, data.length, sendType, channel);
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        public DrainedPacket readP2PPacket(int channel) {
            try {
                // The size slot is zeroed before the availability check. The read then fills in
                // the real size, which is read back only after a successful read.
                msgSizeSeg.set(ValueLayout.JAVA_INT, 0L, 0);
                boolean avail = (boolean) mhIsAvail.invokeExact(steamNet, msgSizeSeg, channel);
                if (!avail) return null;
                remoteSidSeg.set(ValueLayout.JAVA_LONG, 0L, 0L);
                boolean read = (boolean) mhReadP2P.invokeExact(steamNet,
                        recvBufSeg, 4096, msgSizeSeg, remoteSidSeg, channel);
                if (!read) return null;
                int size = msgSizeSeg.get(ValueLayout.JAVA_INT, 0L);
                long rsid = remoteSidSeg.get(ValueLayout.JAVA_LONG, 0L);
                int magic = (size >= 4)
                        ? recvBufSeg.get(ValueLayout.JAVA_INT_UNALIGNED, 0L) : 0;
                int type = (size >= 8)
                        ? recvBufSeg.get(ValueLayout.JAVA_INT_UNALIGNED, 4L) : 0;
                return new DrainedPacket(magic, type, size, rsid);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public void closeP2PSession(long steamId) {
            try {
                // The result is ignored, and failures are swallowed.
                boolean ok = (boolean) mhCloseP2P.invokeExact(steamNet, steamId);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public SessionInfo getSessionState(long steamId) {
            try {
                // The state buffer is zeroed first, so bytes the native call does not write read
                // back as 0.
                sessStateSeg.fill((byte) 0);
                boolean ok = (boolean) mhGetState.invokeExact(steamNet, steamId, sessStateSeg);
                if (!ok) return null;
                int active = sessStateSeg.get(ValueLayout.JAVA_BYTE, 0L) & 0xFF;
                int connecting = sessStateSeg.get(ValueLayout.JAVA_BYTE, 1L) & 0xFF;
                int err = sessStateSeg.get(ValueLayout.JAVA_BYTE, 2L) & 0xFF;
                int relay = sessStateSeg.get(ValueLayout.JAVA_BYTE, 3L) & 0xFF;
                return new SessionInfo(active, connecting, err, relay);
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
