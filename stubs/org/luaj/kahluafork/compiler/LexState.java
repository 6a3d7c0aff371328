// Stand-in for the game's class: only the members the chad agents use.
package org.luaj.kahluafork.compiler;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.krka.kahlua.vm.Prototype;

/**
 * The stand-in compiler. A chunk's code is one hash per source line and its constants are its string
 * literals; each `function` keyword gives one nested Prototype (name, parameters, line). A source with
 * more `function` than `end` keywords fails. Every Prototype takes file/filename from FuncState.
 */
public class LexState {
    static final Pattern FUNCTION = Pattern.compile("\\bfunction\\b\\s*([\\w.:]*)\\s*\\(([^)]*)\\)");
    static final Pattern STRING = Pattern.compile("\"([^\"\\n]*)\"");
    static final Pattern END = Pattern.compile("\\bend\\b");

    /** The source is firstChar (-1 for none) followed by the rest of z; name is the chunk name. */
    public static Prototype compile(int firstChar, Reader z, String name, String unused) throws IOException {
        StringWriter w = new StringWriter();
        if (firstChar >= 0) w.write(firstChar);
        z.transferTo(w);
        String src = w.toString();
        String[] lines = src.split("\n", -1);
        Prototype p = proto(name, 0, true, new String[0], lines, 1);
        ArrayList<Object> constants = new ArrayList<>();
        for (Matcher m = STRING.matcher(src); m.find(); ) constants.add(m.group(1));
        p.constants = constants.toArray();
        ArrayList<Prototype> children = new ArrayList<>();
        Matcher m = FUNCTION.matcher(src);
        while (m.find()) {
            String params = m.group(2).trim();
            String[] names = params.isEmpty() ? new String[0] : params.split("\\s*,\\s*");
            boolean vararg = params.endsWith("...");
            if (vararg) names = Arrays.copyOf(names, names.length - 1);
            int line = (int) src.substring(0, m.start()).chars().filter(ch -> ch == '\n').count() + 1;
            children.add(proto(m.group(1), line, vararg, names, new String[] {lines[line - 1]}, line));
        }
        if (children.size() > END.matcher(src).results().count()) {
            throw new RuntimeException(name + ": 'end' expected");
        }
        p.prototypes = children.toArray(new Prototype[0]);
        return p;
    }

    private static Prototype proto(String name, int lineDefined, boolean vararg, String[] params, String[] code, int firstLine) {
        Prototype p = new Prototype();
        p.name = name;
        p.lineDefined = lineDefined;
        p.isVararg = vararg;
        p.numParams = params.length;
        p.localNames = params;
        p.maxStacksize = params.length + 2;
        p.code = new int[code.length];
        p.lines = new int[code.length];
        for (int i = 0; i < code.length; i++) {
            p.code[i] = code[i].hashCode();
            p.lines[i] = firstLine + i;
        }
        p.file = FuncState.currentFile;
        p.filename = FuncState.currentfullFile;
        return p;
    }
}
