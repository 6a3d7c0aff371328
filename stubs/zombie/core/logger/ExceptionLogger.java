// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.logger;

public class ExceptionLogger {
    public static void logException(Throwable t) {
        System.out.println("host: logException " + t);
    }
}
