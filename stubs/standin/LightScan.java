// Stand-in host class for the lightchecks plan: a static light scan with a torch section.
package standin;

import java.util.ArrayList;
import java.util.Stack;

public class LightScan {
    public static Object flag;
    public static Stack<Object> stack = new Stack<>();
    public static ArrayList<Object> list = new ArrayList<>();
    public static ArrayList<String> torches = new ArrayList<>();
    public static int scans;

    public static void anchor() {
    }

    public static void update() {
        anchor();
        if (flag == null) return;
        int n = 0;
        Stack<Object> s = stack;
        ArrayList<Object> l = list;
        scans++;
        for (Object o : l) if (s.contains(o)) n++;
        torches.clear();
        torches.add("t" + n);
    }
}
