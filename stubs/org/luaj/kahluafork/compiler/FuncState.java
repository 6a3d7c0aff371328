// Stand-in for the game's class: only the members the chad agents use.
package org.luaj.kahluafork.compiler;

public class FuncState {
    /** The file being compiled (bare name) and its full path; every compiled Prototype takes them. */
    public static String currentFile;
    public static String currentfullFile;
}
