// Stand-in for the game's class: only the members the chad agents use.
package zombie;

import java.io.File;

public class DebugFileWatcher {
    /** Watches one directory. */
    public void addDirectory(String dir) {
        System.out.println("host addDirectory " + dir);
    }

    /** Watches a directory and every directory below it. */
    public void addDirectoryRecurse(String dir) {
        System.out.println("host addDirectoryRecurse " + dir);
        walk(new File(dir));
    }

    private void walk(File dir) {
        addDirectory(dir.getPath());
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs != null) {
            for (File sub : subs) walk(sub);
        }
    }
}
