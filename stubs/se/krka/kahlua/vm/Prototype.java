// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

/** A compiled Lua function: exactly these 13 instance fields. */
public class Prototype {
    public int[] code = new int[0];
    public Object[] constants = new Object[0];
    public Prototype[] prototypes = new Prototype[0];
    public int numParams;
    public boolean isVararg;
    public String name;
    public int[] lines;
    public int numUpvalues;
    public int maxStacksize;
    public String file;
    public String filename;
    public int lineDefined;
    public String[] localNames;
}
