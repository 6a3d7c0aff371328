// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.raknet;

/** The network endpoint; the stand-in opens no sockets. */
public class UdpEngine {
    public UdpEngine(int port, int udpPort, int maxConnections, String password, boolean server) {
    }

    public void Connect(String host, int port, String password, boolean useSteamRelay) {
    }

    public void Shutdown() {
    }
}
