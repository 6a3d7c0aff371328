// Stand-in for the translator's class: only the members the chad agents and the stand-in translator use.
package kjit;

/** Where a Java call from compiled code leaves its results. */
public final class Res {
    Object[] values = new Object[4];

    /** An array of length at least n for the results. */
    public Object[] cap(int n) {
        if (values.length < n) values = new Object[n];
        return values;
    }
}
