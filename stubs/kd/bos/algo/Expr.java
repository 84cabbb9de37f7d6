// Stand-in for the host platform's API: the expression parser and evaluator of the DataSet engine.
package kd.bos.algo;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses an expression against a RowMeta (field names ignore case) and a map of named
 * parameters (a parameter wins over a field of the same name), giving a Node that evaluates on
 * the values of one row.
 */
final class Expr {

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "and", "or", "not", "in", "like", "is", "case", "when", "then", "else", "end", "as"));

    private Expr() {
    }

    abstract static class Node {
        abstract Object eval(Object[] row);

        /** The inferred type, or null when it is known only from the values. */
        DataType type() {
            return null;
        }
    }

    /** An item of a select list: its expression and its result name. */
    static final class Item {
        final Node node;
        final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    static Node parse(String text, RowMeta meta, Map<String, ?> params) {
        Parser p = new Parser(text, meta, params);
        Node node = p.or();
        p.expectEnd();
        return node;
    }

    /** A comma-separated list of items ({@code expr}, {@code expr alias}, {@code expr as alias}). */
    static List<Item> parseList(String text, RowMeta meta, Map<String, ?> params) {
        Parser p = new Parser(text, meta, params);
        List<Item> items = new ArrayList<>();
        do {
            items.add(p.item());
        } while (p.op(","));
        p.expectEnd();
        return items;
    }

    /** One item; a trailing alias word is allowed (and then is the item's name). */
    static Item parseItem(String text, RowMeta meta, Map<String, ?> params) {
        Parser p = new Parser(text, meta, params);
        Item item = p.item();
        p.expectEnd();
        return item;
    }

    static boolean truth(Object v) {
        return v instanceof Boolean && (Boolean) v;
    }

    // ---------------------------------------------------------------- lexer

    private static final class Tok {
        final char kind; // n number, s string, w word, o operator, e end
        final String text;
        final Object value;
        final int start;
        final int end;

        Tok(char kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    private static List<Tok> lex(String s) {
        List<Tok> toks = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                String t = s.substring(i, j);
                toks.add(new Tok('n', t, number(t), i, j));
                i = j;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw error(s, "unterminated text literal at " + i);
                    }
                    char d = s.charAt(j);
                    if (d == '\'' && j + 1 < n && s.charAt(j + 1) == '\'') {
                        b.append('\'');
                        j += 2;
                    } else if (d == '\\' && j + 1 < n && s.charAt(j + 1) == '\'') {
                        b.append('\'');
                        j += 2;
                    } else if (d == '\'') {
                        j++;
                        break;
                    } else {
                        b.append(d);
                        j++;
                    }
                }
                toks.add(new Tok('s', s.substring(i, j), b.toString(), i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$.".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                toks.add(new Tok('w', s.substring(i, j), null, i, j));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                    toks.add(new Tok('o', two, null, i, i + 2));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    toks.add(new Tok('o', String.valueOf(c), null, i, i + 1));
                    i++;
                } else {
                    throw error(s, "unexpected character '" + c + "' at " + i);
                }
            }
        }
        toks.add(new Tok('e', "", null, n, n));
        return toks;
    }

    private static Object number(String t) {
        if (t.indexOf('.') >= 0) {
            return new BigDecimal(t);
        }
        java.math.BigInteger d = new java.math.BigInteger(t);
        if (d.bitLength() < 32) {
            return d.intValue();
        }
        return d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
    }

    private static IllegalArgumentException error(String text, String message) {
        return new IllegalArgumentException("Expression \"" + text + "\": " + message);
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final String text;
        private final RowMeta meta;
        private final Map<String, ?> params;
        private final List<Tok> toks;
        private int pos;

        Parser(String text, RowMeta meta, Map<String, ?> params) {
            this.text = text == null ? "" : text;
            this.meta = meta;
            this.params = params;
            this.toks = lex(this.text);
        }

        private Tok peek() {
            return toks.get(pos);
        }

        private Tok peek(int ahead) {
            return toks.get(Math.min(pos + ahead, toks.size() - 1));
        }

        private boolean isWord(Tok t, String w) {
            return t.kind == 'w' && t.text.equalsIgnoreCase(w);
        }

        boolean word(String w) {
            if (isWord(peek(), w)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean op(String o) {
            if (peek().kind == 'o' && peek().text.equals(o)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectWord(String w) {
            if (!word(w)) {
                throw fail("expected '" + w + "'");
            }
        }

        private void expectOp(String o) {
            if (!op(o)) {
                throw fail("expected '" + o + "'");
            }
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw fail("unexpected '" + peek().text + "'");
            }
        }

        private IllegalArgumentException fail(String message) {
            return error(text, message + " at " + peek().start);
        }

        Item item() {
            int start = peek().start;
            Node node = or();
            int end = toks.get(pos - 1).end;
            String name;
            if (word("as")) {
                if (peek().kind != 'w') {
                    throw fail("expected an alias");
                }
                name = toks.get(pos++).text;
            } else if (peek().kind == 'w') {
                name = toks.get(pos++).text;
            } else {
                name = node instanceof FieldRef ? ((FieldRef) node).written : text.substring(start, end).trim();
            }
            return new Item(node, name);
        }

        Node or() {
            Node left = and();
            while (word("or")) {
                left = new Logic(false, left, and());
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (word("and")) {
                left = new Logic(true, left, not());
            }
            return left;
        }

        private Node not() {
            if (word("not")) {
                return new Not(not());
            }
            return predicate();
        }

        private Node predicate() {
            Node left = additive();
            Tok t = peek();
            if (t.kind == 'o' && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t.text)) {
                pos++;
                Node right = additive();
                boolean negated = t.text.equals("!=") || t.text.equals("<>");
                if (isNull(right) && (negated || t.text.startsWith("="))) {
                    return new IsNull(left, negated);
                }
                if (isNull(left) && (negated || t.text.startsWith("="))) {
                    return new IsNull(right, negated);
                }
                return new Compare(t.text, left, right);
            }
            boolean negated = false;
            if (isWord(t, "not") && (isWord(peek(1), "in") || isWord(peek(1), "like"))) {
                pos++;
                negated = true;
            }
            if (word("in")) {
                List<Node> items = new ArrayList<>();
                if (op("(")) {
                    do {
                        items.add(or());
                    } while (op(","));
                    expectOp(")");
                } else {
                    items.add(primary());
                }
                return new In(left, items, negated);
            }
            if (word("like")) {
                return new Like(left, additive(), negated);
            }
            if (word("is")) {
                boolean not = word("not");
                expectWord("null");
                return new IsNull(left, not);
            }
            if (negated) {
                throw fail("expected 'in' or 'like'");
            }
            return left;
        }

        private boolean isNull(Node n) {
            return n instanceof Lit && ((Lit) n).value == null;
        }

        private Node additive() {
            Node left = multiplicative();
            while (true) {
                if (op("+")) {
                    left = new Arith('+', left, multiplicative());
                } else if (op("-")) {
                    left = new Arith('-', left, multiplicative());
                } else {
                    return left;
                }
            }
        }

        private Node multiplicative() {
            Node left = unary();
            while (true) {
                if (op("*")) {
                    left = new Arith('*', left, unary());
                } else if (op("/")) {
                    left = new Arith('/', left, unary());
                } else {
                    return left;
                }
            }
        }

        private Node unary() {
            if (op("-")) {
                return new Neg(unary());
            }
            if (op("+")) {
                return unary();
            }
            return primary();
        }

        private Node primary() {
            Tok t = peek();
            if (t.kind == 'n' || t.kind == 's') {
                pos++;
                return new Lit(t.value);
            }
            if (op("(")) {
                Node inner = or();
                expectOp(")");
                return inner;
            }
            if (t.kind != 'w') {
                throw fail("unexpected '" + t.text + "'");
            }
            String lower = t.text.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) {
                pos++;
                return new Lit(Boolean.valueOf(lower));
            }
            if (lower.equals("null")) {
                pos++;
                return new Lit(null);
            }
            if (lower.equals("case")) {
                pos++;
                return caseExpr();
            }
            if (RESERVED.contains(lower) && !isName(t.text)) {
                throw fail("unexpected '" + t.text + "'");
            }
            if (peek(1).kind == 'o' && peek(1).text.equals("(")) {
                pos += 2;
                List<Node> args = new ArrayList<>();
                if (!op(")")) {
                    do {
                        args.add(or());
                    } while (op(","));
                    expectOp(")");
                }
                return function(lower, args);
            }
            pos++;
            return identifier(t.text);
        }

        private Node caseExpr() {
            Node subject = isWord(peek(), "when") ? null : or();
            List<Node> whens = new ArrayList<>();
            List<Node> thens = new ArrayList<>();
            while (word("when")) {
                whens.add(or());
                expectWord("then");
                thens.add(or());
            }
            if (whens.isEmpty()) {
                throw fail("expected 'when'");
            }
            Node otherwise = word("else") ? or() : null;
            expectWord("end");
            return new Case(subject, whens, thens, otherwise);
        }

        private Node function(String name, List<Node> args) {
            switch (name) {
                case "concat":
                    return new Concat(args);
                case "round":
                    if (args.isEmpty() || args.size() > 2) {
                        throw fail("round takes one or two arguments");
                    }
                    return new Round(args);
                case "to_date":
                    if (args.isEmpty() || args.size() > 2) {
                        throw fail("to_date takes one or two arguments");
                    }
                    return new ToDate(args);
                default:
                    throw fail("unknown function " + name);
            }
        }

        /** Whether a word names a parameter or a field (so that a parameter may be called end). */
        private boolean isName(String name) {
            if (params != null) {
                for (String key : params.keySet()) {
                    if (name.equalsIgnoreCase(key)) {
                        return true;
                    }
                }
            }
            return meta != null && meta.getFieldIndex(name, false) >= 0;
        }

        private Node identifier(String name) {
            if (params != null) {
                if (params.containsKey(name)) {
                    return new Lit(params.get(name));
                }
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                        return new Lit(e.getValue());
                    }
                }
            }
            int index = meta == null ? -1 : meta.getFieldIndex(name, false);
            if (index < 0) {
                throw fail("unknown field or parameter " + name + (meta == null ? "" : " (fields: " + meta + ")"));
            }
            return new FieldRef(index, meta.getField(index).getDataType(), name);
        }
    }

    // ---------------------------------------------------------------- nodes

    private static final class Lit extends Node {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        Object eval(Object[] row) {
            return value;
        }

        @Override
        DataType type() {
            return Values.typeOf(value);
        }
    }

    private static final class FieldRef extends Node {
        final int index;
        final DataType type;
        final String written;

        FieldRef(int index, DataType type, String written) {
            this.index = index;
            this.type = type;
            this.written = written;
        }

        @Override
        Object eval(Object[] row) {
            return row[index];
        }

        @Override
        DataType type() {
            return type;
        }
    }

    private static final class Neg extends Node {
        final Node operand;

        Neg(Node operand) {
            this.operand = operand;
        }

        @Override
        Object eval(Object[] row) {
            Object v = operand.eval(row);
            if (v == null) {
                return null;
            }
            if (v instanceof Integer) {
                return -(Integer) v;
            }
            if (v instanceof Long) {
                return -(Long) v;
            }
            if (v instanceof Double) {
                return -(Double) v;
            }
            return Values.toDecimal(v).negate();
        }

        @Override
        DataType type() {
            return Values.rank(operand.type()) > 0 ? operand.type() : null;
        }
    }

    private static final class Arith extends Node {
        final char op;
        final Node left;
        final Node right;

        Arith(char op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Object[] row) {
            Object a = left.eval(row);
            Object b = right.eval(row);
            if (a == null || b == null) {
                return null;
            }
            if (op == '+' && (a instanceof String || b instanceof String)) {
                return Values.toText(a) + Values.toText(b);
            }
            BigDecimal x = Values.toDecimal(a);
            BigDecimal y = Values.toDecimal(b);
            if (x == null || y == null) {
                return null;
            }
            if (op == '/') {
                return y.signum() == 0 ? null : x.divide(y, Values.DIVISION);
            }
            BigDecimal r = op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : x.multiply(y);
            boolean integral = Values.rank(a) > 0 && Values.rank(a) <= 2 && Values.rank(b) > 0 && Values.rank(b) <= 2;
            return integral ? (Object) r.longValue() : r;
        }

        @Override
        DataType type() {
            DataType l = left.type();
            DataType r = right.type();
            if (op == '+' && (DataType.StringType.equals(l) || DataType.StringType.equals(r))) {
                return DataType.StringType;
            }
            if (op == '/') {
                return DataType.BigDecimalType;
            }
            int a = Values.rank(l);
            int b = Values.rank(r);
            if (a == 0 || b == 0) {
                return null;
            }
            return a <= 2 && b <= 2 ? DataType.LongType : DataType.BigDecimalType;
        }
    }

    private abstract static class Predicate extends Node {
        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Compare extends Predicate {
        final String op;
        final Node left;
        final Node right;

        Compare(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Object[] row) {
            Object a = left.eval(row);
            Object b = right.eval(row);
            if (a == null || b == null) {
                return false;
            }
            int c = Values.compare(a, b);
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }
    }

    private static final class Logic extends Predicate {
        final boolean and;
        final Node left;
        final Node right;

        Logic(boolean and, Node left, Node right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Object[] row) {
            boolean a = truth(left.eval(row));
            if (and ? !a : a) {
                return a;
            }
            return truth(right.eval(row));
        }
    }

    private static final class Not extends Predicate {
        final Node operand;

        Not(Node operand) {
            this.operand = operand;
        }

        @Override
        Object eval(Object[] row) {
            return !truth(operand.eval(row));
        }
    }

    private static final class IsNull extends Predicate {
        final Node operand;
        final boolean negated;

        IsNull(Node operand, boolean negated) {
            this.operand = operand;
            this.negated = negated;
        }

        @Override
        Object eval(Object[] row) {
            return (operand.eval(row) == null) != negated;
        }
    }

    private static final class In extends Predicate {
        final Node operand;
        final List<Node> items;
        final boolean negated;

        In(Node operand, List<Node> items, boolean negated) {
            this.operand = operand;
            this.items = items;
            this.negated = negated;
        }

        @Override
        Object eval(Object[] row) {
            Object v = operand.eval(row);
            if (v == null) {
                return false;
            }
            for (Node item : items) {
                Object candidates = item.eval(row);
                if (candidates instanceof Collection) {
                    for (Object c : (Collection<?>) candidates) {
                        if (Values.eq(v, c)) {
                            return !negated;
                        }
                    }
                } else if (candidates != null && candidates.getClass().isArray()) {
                    for (int i = 0, n = Array.getLength(candidates); i < n; i++) {
                        if (Values.eq(v, Array.get(candidates, i))) {
                            return !negated;
                        }
                    }
                } else if (Values.eq(v, candidates)) {
                    return !negated;
                }
            }
            return negated;
        }
    }

    private static final class Like extends Predicate {
        final Node operand;
        final Node pattern;
        final boolean negated;

        Like(Node operand, Node pattern, boolean negated) {
            this.operand = operand;
            this.pattern = pattern;
            this.negated = negated;
        }

        @Override
        Object eval(Object[] row) {
            Object v = operand.eval(row);
            Object p = pattern.eval(row);
            if (v == null || p == null) {
                return false;
            }
            return regex(Values.toText(p)).matcher(Values.toText(v)).matches() != negated;
        }

        private static Pattern regex(String like) {
            StringBuilder b = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : like.toCharArray()) {
                if (c == '%' || c == '_') {
                    if (literal.length() > 0) {
                        b.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    b.append(c == '%' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                b.append(Pattern.quote(literal.toString()));
            }
            return Pattern.compile(b.toString(), Pattern.DOTALL);
        }
    }

    private static final class Case extends Node {
        final Node subject;
        final List<Node> whens;
        final List<Node> thens;
        final Node otherwise;

        Case(Node subject, List<Node> whens, List<Node> thens, Node otherwise) {
            this.subject = subject;
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        Object eval(Object[] row) {
            Object s = subject == null ? null : subject.eval(row);
            for (int i = 0; i < whens.size(); i++) {
                Object w = whens.get(i).eval(row);
                if (subject == null ? truth(w) : Values.eq(s, w)) {
                    return thens.get(i).eval(row);
                }
            }
            return otherwise == null ? null : otherwise.eval(row);
        }

        /** The first known branch type; numeric branches widen to the widest of them. */
        @Override
        DataType type() {
            List<Node> branches = new ArrayList<>(thens);
            if (otherwise != null) {
                branches.add(otherwise);
            }
            DataType result = null;
            for (Node branch : branches) {
                DataType t = branch.type();
                if (t == null) {
                    continue;
                }
                if (result == null) {
                    result = t;
                } else if (Values.rank(result) > 0 && Values.rank(t) > 0) {
                    result = Values.wider(result, t);
                }
            }
            return result;
        }
    }

    private static final class Concat extends Node {
        final List<Node> args;

        Concat(List<Node> args) {
            this.args = args;
        }

        @Override
        Object eval(Object[] row) {
            StringBuilder b = new StringBuilder();
            for (Node arg : args) {
                Object v = arg.eval(row);
                if (v != null) {
                    b.append(Values.toText(v));
                }
            }
            return b.toString();
        }

        @Override
        DataType type() {
            return DataType.StringType;
        }
    }

    private static final class Round extends Node {
        final List<Node> args;

        Round(List<Node> args) {
            this.args = args;
        }

        @Override
        Object eval(Object[] row) {
            BigDecimal v = Values.toDecimal(args.get(0).eval(row));
            if (v == null) {
                return null;
            }
            Integer scale = args.size() > 1 ? Values.toInteger(args.get(1).eval(row)) : Integer.valueOf(0);
            return v.setScale(scale == null ? 0 : scale, RoundingMode.HALF_UP);
        }

        @Override
        DataType type() {
            return DataType.BigDecimalType;
        }
    }

    private static final class ToDate extends Node {
        final List<Node> args;

        ToDate(List<Node> args) {
            this.args = args;
        }

        @Override
        Object eval(Object[] row) {
            Object v = args.get(0).eval(row);
            if (v == null || v instanceof java.util.Date) {
                return v;
            }
            String format = args.size() > 1 ? Values.toText(args.get(1).eval(row)) : "yyyy-MM-dd";
            try {
                return new SimpleDateFormat(format).parse(Values.toText(v).trim());
            } catch (ParseException e) {
                throw new IllegalArgumentException("to_date: '" + v + "' does not fit '" + format + "'", e);
            }
        }

        @Override
        DataType type() {
            return DataType.DateType;
        }
    }
}
