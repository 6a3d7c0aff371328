/*
 * Policy.load picks the first available source and passes its lines to parse, which builds Rules
 * in file order. For each Prototype, the caller computes a hash with sha and passes it to check,
 * which matches that hash and fileOf against every rule. The object is read-only after load, so
 * rules and all are fixed for the run.
 */
package chad.kjit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import se.krka.kahlua.vm.Prototype;

/**
 * The allow list: which prototypes may be compiled, by file and exact
 * content hash, along with an optional `all` (-Dchad.kjit.files=all).
 * Lines read "allow|deny <file> <sha>"; '#' starts a comment.
 * Sources, this order:
 *  1. -Dchad.kjit.allow=<path>
 *  2. ~/Zomboid/chad-kjit-allow.txt
 *  3. allow.txt bundled in the jar
 */
final class Policy {
    static final class Rule {
        final boolean allow;
        final String file; // ends-with match after / normalization, or "*"
        /**
         * Matches what sha() produces: 16 lowercase hex characters.
         */
        final String sha;  // hex hash or "*"

        Rule(boolean allow, String file, String sha) {
            this.allow = allow;
            this.file = file;
            this.sha = sha;
        }
    }

    final List<Rule> rules = new ArrayList<>();
    final boolean all;
    final String source;

    Policy(boolean all, String source) {
        this.all = all;
        this.source = source;
    }

    /**
     * If the override path is set but cannot be read, the local and bundled files are not tried.
     * The catch then returns a policy with all forced off, even if -Dchad.kjit.files=all was
     * given.
     */
    static Policy load() {
        boolean all = "all".equals(System.getProperty("chad.kjit.files"));
        String override = System.getProperty("chad.kjit.allow");
        File local = new File(System.getProperty("user.home"), "Zomboid/chad-kjit-allow.txt");
        try {
            if (override != null) {
                Policy p = new Policy(all, override);
                p.parse(Files.readAllLines(new File(override).toPath()));
                return p;
            }
            if (local.isFile()) {
                Policy p = new Policy(all, local.getPath());
                p.parse(Files.readAllLines(local.toPath()));
                return p;
            }
            // A missing resource gives an empty rule list, so only the all flag can allow
            // anything.
            try (InputStream in = Policy.class.getResourceAsStream("/chad/kjit/allow.txt")) {
                Policy p = new Policy(all, "bundled allow.txt");
                if (in != null) {
                    List<String> lines = new ArrayList<>();
                    BufferedReader r = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = r.readLine()) != null) lines.add(line);
                    p.parse(lines);
                }
                return p;
            }
        } catch (Throwable t) {
            // no policy -> compile nothing
            Rt.log("allow list not readable (" + t + "): nothing is compiled");
            return new Policy(false, "unreadable");
        }
    }

    void parse(List<String> lines) {
        for (String line : lines) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] w = line.trim().split("\\s+");
            // A line with other than three words is skipped without a message, for example "allow
            // foo.lua" or a blank line, which splits to one empty word.
            if (w.length != 3 || !(w[0].equals("allow") || w[0].equals("deny"))) continue;
            // Backslashes become '/' to match fileOf. The hash is lowercased because sha() emits
            // lowercase.
            rules.add(new Rule(w[0].equals("allow"), w[1].replace('\\', '/'), w[2].toLowerCase()));
        }
    }

    /** @return null when allowed, otherwise why it is not. */
    String check(Prototype p, String sha) {
        String file = fileOf(p);
        // A matching deny returns at once, whatever its position, while a matching allow only sets
        // this flag. With "allow * *" followed by a deny for foo.lua, foo.lua is still denied.
        boolean allowed = all;
        for (Rule r : rules) {
            // Suffix match: the rule "client/foo.lua" matches "media/lua/client/foo.lua".
            boolean fm = r.file.equals("*") || file.endsWith(r.file);
            boolean sm = r.sha.equals("*") || r.sha.equals(sha);
            if (!fm || !sm) continue;
            if (!r.allow) return "denied by " + source;
            allowed = true;
        }
        return allowed ? null : "not in allow list (" + source + ")";
    }

    static String fileOf(Prototype p) {
        // filename is preferred over file; "?" is used when both are null.
        String f = p.filename != null ? p.filename : (p.file != null ? p.file : "?");
        return f.replace('\\', '/');
    }

    /** First 8 bytes, as hex, of a SHA-256 over the prototype and its children. */
    static String sha(Prototype p) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            feed(md, p);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            // Eight bytes give 16 hex characters. The & 0xff keeps negative bytes as two digits.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Only rules whose hash is "*" can match "nosha".
            return "nosha";
        }
    }

    private static void feed(MessageDigest md, Prototype p) {
        StringBuilder sb = new StringBuilder();
        // Fields are separated by '|', so a number cannot run into its neighbour.
        sb.append(p.name).append('|').append(p.numParams).append('|').append(p.isVararg)
          .append('|').append(p.numUpvalues).append('|').append(p.maxStacksize).append('|');
        for (int c : p.code) sb.append(c).append(',');
        sb.append('|');
        // Strings carry a length prefix so an embedded ';' cannot shift later constants. Doubles
        // are hashed by bit pattern, and other types contribute only their class name.
        for (Object c : p.constants) {
            if (c == null) sb.append("n;");
            else if (c instanceof String) sb.append("s").append(((String) c).length()).append(':').append(c).append(';');
            else if (c instanceof Double) sb.append("d").append(Double.doubleToLongBits((Double) c)).append(';');
            else if (c instanceof Boolean) sb.append("b").append(c).append(';');
            else sb.append("o").append(c.getClass().getName()).append(';');
        }
        sb.append('|');
        if (p.lines != null) for (int l : p.lines) sb.append(l).append(',');
        md.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Children are hashed depth-first in array order, each inside '[' and ']', so nesting
        // changes the hash.
        if (p.prototypes != null) for (Prototype s : p.prototypes) {
            md.update((byte) '[');
            feed(md, s);
            md.update((byte) ']');
        }
    }
}
