/*
 * Prints tagged status lines to standard output for the whole agent.
 */
package chad.luawarm;

final class Log {

    private Log() {
    }

    static void say(String s) {
        // plain stdout
        System.out.println("[ChadLuaWarm] " + s);
    }
}
