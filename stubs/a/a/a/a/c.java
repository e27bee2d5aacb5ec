// Stand-in for an obfuscated third-party script interpreter (package a.a.a.a, no registry serves it).
// Only what ScriptRunner uses: a(String) loads script text, b() runs it, and every function call
// in it goes to a(String name, Vector args), which the subclass overrides.
// Language: statements split by newlines or ';'; '//', or '#' at a statement's start or before a space, starts a comment;
// [int|float|string|object] name = expr; if expr / elseif expr / else / endif; while expr / endwhile;
// return [expr]; any other statement is an expression. Expressions: integers, decimals, "strings"
// or 'strings', variables, name(args...), ( ), ! - * / % + - < <= > >= == != && ||.
// A word that is not a variable stands for its own text (e.g. this.x, #w.y).
package a.a.a.a;

import java.util.Hashtable;
import java.util.Vector;

public class c {
    private final StringBuffer source = new StringBuffer();
    private Vector lines;
    private Hashtable vars;
    private Vector tokens;
    private int pos, line, skip;
    private static final Object NIL = new Object();

    public void a(String script) {
        if (script != null)
            source.append(script).append('\n');
        lines = null;
    }

    public Object b() throws b {
        if (lines == null) {
            try {
                parse();
            } catch (b e) {
                lines = null;
                throw e;
            }
        }
        vars = new Hashtable();
        skip = 0;
        Object[] ret = new Object[1];
        block(0, lines.size(), ret);
        return ret[0];
    }

    public Object a(String name, Vector args) throws b {
        throw new b("undefined function " + name);
    }

    // runs lines [from, to); returns true once a return statement ran
    private boolean block(int from, int to, Object[] ret) throws b {
        for (int i = from; i < to; i++) {
            Vector t = (Vector) lines.elementAt(i);
            String head = head(i);
            line = i;
            if ("if".equals(head)) {
                int end = match(i, "if", "endif");
                boolean done = false;
                int start = i;
                for (int j = i + 1; j <= end; j++) {
                    String h = head(j);
                    if (j == end || (depth(i, j) == 0 && ("elseif".equals(h) || "else".equals(h)))) {
                        Vector st = (Vector) lines.elementAt(start);
                        String sh = head(start);
                        if (!done && ("else".equals(sh) || truth(expr(st, 1)))) {
                            done = true;
                            if (block(start + 1, j, ret))
                                return true;
                        }
                        start = j;
                    }
                }
                i = end;
            } else if ("while".equals(head)) {
                int end = match(i, "while", "endwhile");
                while (truth(expr(t, 1)))
                    if (block(i + 1, end, ret))
                        return true;
                i = end;
            } else if ("return".equals(head)) {
                ret[0] = t.size() > 1 ? expr(t, 1) : null;
                return true;
            } else if (("int".equals(head) || "float".equals(head) || "string".equals(head)
                    || "object".equals(head)) && t.size() > 1 && word(t.elementAt(1))) {
                String name = (String) t.elementAt(1);
                set(name, t.size() > 3 && "=".equals(t.elementAt(2)) ? expr(t, 3)
                        : "string".equals(head) ? "" : "object".equals(head) ? null : (Object) Integer.valueOf(0));
            } else if (t.size() > 2 && "=".equals(t.elementAt(1)) && word(head)) {
                set(head, expr(t, 2));
            } else if ("elseif".equals(head) || "else".equals(head) || "endif".equals(head)
                    || "endwhile".equals(head)) {
                throw err("unexpected " + head);
            } else {
                expr(t, 0);
            }
        }
        return false;
    }

    private String head(int i) {
        Object h = ((Vector) lines.elementAt(i)).elementAt(0);
        return h instanceof String ? (String) h : "";
    }

    private void set(String name, Object v) {
        vars.put(name, v == null ? NIL : v);
    }

    // nesting depth of if-blocks opened after line i and still open at line j
    private int depth(int i, int j) {
        int d = 0;
        for (int k = i + 1; k < j; k++) {
            String h = head(k);
            if ("if".equals(h))
                d++;
            else if ("endif".equals(h))
                d--;
        }
        return d;
    }

    private int match(int i, String open, String close) throws b {
        int d = 0;
        for (int k = i; k < lines.size(); k++) {
            String h = head(k);
            if (open.equals(h))
                d++;
            else if (close.equals(h) && --d == 0)
                return k;
        }
        throw err("missing " + close);
    }

    private Object expr(Vector t, int from) throws b {
        tokens = t;
        pos = from;
        if (pos >= t.size())
            throw err("expression expected");
        Object v = binary(0);
        if (pos < t.size())
            throw err("unexpected " + t.elementAt(pos));
        return v;
    }

    private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" },
            { "<", "<=", ">", ">=" }, { "+", "-" }, { "*", "/", "%" } };

    private Object binary(int level) throws b {
        if (level == LEVELS.length)
            return unary();
        Object left = binary(level + 1);
        while (pos < tokens.size()) {
            String op = null;
            for (int k = 0; k < LEVELS[level].length; k++)
                if (LEVELS[level][k].equals(tokens.elementAt(pos)))
                    op = LEVELS[level][k];
            if (op == null)
                break;
            pos++;
            if (("&&".equals(op) && !truth(left)) || ("||".equals(op) && truth(left))) {
                skip++; // the right side is parsed but not run
                binary(level + 1);
                skip--;
                left = Integer.valueOf("||".equals(op) ? 1 : 0);
            } else if ("&&".equals(op) || "||".equals(op)) {
                left = Integer.valueOf(truth(binary(level + 1)) ? 1 : 0);
            } else {
                left = apply(op, left, binary(level + 1));
            }
        }
        return left;
    }

    private Object unary() throws b {
        if (pos >= tokens.size())
            throw err("operand expected");
        Object tok = tokens.elementAt(pos++);
        if ("!".equals(tok))
            return Integer.valueOf(truth(unary()) ? 0 : 1);
        if ("-".equals(tok))
            return apply("-", Integer.valueOf(0), unary());
        if ("(".equals(tok)) {
            Object v = binary(0);
            expect(")");
            return v;
        }
        if (!(tok instanceof String))
            return ((Object[]) tok)[0]; // literal
        String name = (String) tok;
        if (!word(name))
            throw err("unexpected " + name);
        if (pos < tokens.size() && "(".equals(tokens.elementAt(pos))) {
            pos++;
            Vector args = new Vector();
            if (pos < tokens.size() && !")".equals(tokens.elementAt(pos))) {
                args.addElement(binary(0));
                while (pos < tokens.size() && ",".equals(tokens.elementAt(pos))) {
                    pos++;
                    args.addElement(binary(0));
                }
            }
            expect(")");
            if (skip > 0)
                return null;
            Vector saved = tokens;
            int savedPos = pos;
            Object v = a(name, args);
            tokens = saved;
            pos = savedPos;
            return v;
        }
        if (!vars.containsKey(name))
            return name;
        Object v = vars.get(name);
        return v == NIL ? null : v;
    }

    private void expect(String s) throws b {
        if (pos >= tokens.size() || !s.equals(tokens.elementAt(pos)))
            throw err("'" + s + "' expected");
        pos++;
    }

    private Object apply(String op, Object l, Object r) throws b {
        if (skip > 0)
            return Integer.valueOf(0);
        if ("==".equals(op) || "!=".equals(op)) {
            boolean eq = (l instanceof Number && r instanceof Number)
                    ? ((Number) l).doubleValue() == ((Number) r).doubleValue()
                    : (l == null ? r == null : l.equals(r));
            return Integer.valueOf(eq == "==".equals(op) ? 1 : 0);
        }
        if ("+".equals(op) && !(l instanceof Number && r instanceof Number))
            return String.valueOf(l) + r;
        if (!(l instanceof Number && r instanceof Number))
            throw err("numbers expected for " + op);
        if (l instanceof Integer && r instanceof Integer) {
            int x = ((Integer) l).intValue(), y = ((Integer) r).intValue();
            if ((op.equals("/") || op.equals("%")) && y == 0)
                throw err("division by zero");
            switch (op.charAt(0)) {
            case '+': return Integer.valueOf(x + y);
            case '-': return Integer.valueOf(x - y);
            case '*': return Integer.valueOf(x * y);
            case '/': return Integer.valueOf(x / y);
            case '%': return Integer.valueOf(x % y);
            }
        }
        double x = ((Number) l).doubleValue(), y = ((Number) r).doubleValue();
        switch (op.charAt(0)) {
        case '+': return Double.valueOf(x + y);
        case '-': return Double.valueOf(x - y);
        case '*': return Double.valueOf(x * y);
        case '/': return Double.valueOf(x / y);
        case '%': return Double.valueOf(x % y);
        case '<': return Integer.valueOf((op.length() == 1 ? x < y : x <= y) ? 1 : 0);
        default: return Integer.valueOf((op.length() == 1 ? x > y : x >= y) ? 1 : 0);
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        if (v instanceof String)
            return ((String) v).length() != 0;
        return v != null;
    }

    private static boolean word(Object t) {
        if (!(t instanceof String) || ((String) t).length() == 0)
            return false;
        char ch = ((String) t).charAt(0);
        return Character.isLetter(ch) || ch == '_' || ch == '#' || ch == '$';
    }

    private b err(String msg) {
        return new b("statement " + (line + 1) + ": " + msg);
    }

    // splits the source into statements of tokens; literals are wrapped in a one-element Object[]
    private void parse() throws b {
        lines = new Vector();
        line = 0;
        String s = source.toString();
        Vector t = new Vector();
        for (int i = 0; i <= s.length(); ) {
            char ch = i < s.length() ? s.charAt(i) : '\n';
            if (ch == '\n' || ch == ';' || (ch == '#' && (t.isEmpty() || i + 1 >= s.length() || Character.isWhitespace(s.charAt(i + 1)))) || (ch == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/')) {
                if (ch == '#' || ch == '/')
                    while (i < s.length() && s.charAt(i) != '\n')
                        i++;
                if (!t.isEmpty())
                    lines.addElement(t);
                t = new Vector();
                line = lines.size();
                i++;
            } else if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '"' || ch == '\'') {
                StringBuffer sb = new StringBuffer();
                for (i++; i < s.length() && s.charAt(i) != ch; i++) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < s.length()) {
                        d = s.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                    }
                    sb.append(d);
                }
                if (i >= s.length())
                    throw err("unterminated string");
                i++;
                t.addElement(new Object[] { sb.toString() });
            } else if (Character.isDigit(ch)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))
                    j++;
                String num = s.substring(i, j);
                try {
                    t.addElement(new Object[] { num.indexOf('.') >= 0 ? (Object) Double.valueOf(num)
                            : Integer.valueOf(num) });
                } catch (NumberFormatException e) {
                    throw err("bad number " + num);
                }
                i = j;
            } else if (word(String.valueOf(ch))) {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.#$".indexOf(s.charAt(j)) >= 0))
                    j++;
                t.addElement(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<=".equals(two) || ">=".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    t.addElement(two);
                    i += 2;
                } else if ("()+-*/%<>=!,".indexOf(ch) >= 0) {
                    t.addElement(String.valueOf(ch));
                    i++;
                } else {
                    throw err("unexpected character '" + ch + "'");
                }
            }
        }
    }
}
