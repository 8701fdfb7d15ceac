/*
 * Turns the text of an XPath 1.0 expression into a tree of evaluator objects in two passes.
 * ExprInput reads the whole Reader into a string, and tokenize splits it into three parallel lists
 * (kinds, texts and character offsets) that always end with an END token. The methods from expr
 * down to primaryExpr then walk those tokens by advancing pos, one method per precedence level,
 * and combine operands into left-associative evaluator nodes. Lookahead goes through kind, text
 * and is, which clamp to the END token. Every error is a ParseException carrying the character
 * offset of the token in question.
 */
package com.prinenex.xpath.parser;

import com.prinenex.xpath.evaluator.*;
import com.prinenex.xpath.util.QualifiedName;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A recursive-descent parser for XPath 1.0 expressions.  It builds the
 * evaluator tree of an expression; prefixes, functions and variables
 * are resolved later, when the expression is evaluated.
 */
public class XPathParser {

    // Token kinds
    private static final int NAME = 0;
    private static final int LITERAL = 1;
    private static final int NUMBER = 2;
    private static final int OPERATOR = 3;
    /**
     * END is always the last token added, and the lookahead helpers clamp to it.
     */
    private static final int END = 4;

    private Reader in;
    /**
     * The whole expression text, which tokenize and name index by character position.
     */
    private String input;

    // The tokens of the input: kinds, texts and offsets
    private ArrayList kinds = new ArrayList();
    private ArrayList texts = new ArrayList();
    private ArrayList offsets = new ArrayList();
    /**
     * Index of the current token; parse methods consume a token by incrementing it, and error
     * reports the offset of the token it points at.
     */
    private int pos;

    /**
     * Constructs a parser reading the expression from the specified reader.
     */
    public XPathParser(Reader in) {
        this.in = in;
    }

    /**
     * Parses a whole expression up to the end of the input.
     *
     * @return the evaluator of the expression
     * @throws ParseException if the input is not an XPath expression
     */
    public ExprEvaluator ExprInput() throws ParseException {
        StringBuffer sb = new StringBuffer();
        try {
            char[] buf = new char[1024];
            int n;
            // Reader.read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } catch (IOException ex) {
            // I/O failures are reported as a ParseException at offset 0, so callers handle only
            // one exception type.
            throw new ParseException(ex.toString(), 0);
        }
        input = sb.toString();
        tokenize();
        pos = 0;
        ExprEvaluator e = expr();
        // Any token left after a complete expression is an error; for example "a b" parses a and
        // then fails with "unexpected b".
        if (kind(0) != END) {
            error("unexpected " + text(0));
        }
        return e;
    }

// tokens =====================================================================

    private void tokenize() throws ParseException {
        int i = 0, l = input.length();
        while (true) {
            // Only space, tab, CR and LF are skipped, which are the XPath whitespace characters.
            while (i < l && " \t\r\n".indexOf(input.charAt(i)) != -1) {
                i ++;
            }
            if (i == l) {
                // END takes the input length as its offset, so errors at the end point just past
                // the last character.
                add(END, "end of input", i);
                return;
            }
            int start = i;
            char c = input.charAt(i);
            // Second character for two-character lookahead, or 0 at the end of the input.
            char d = (i + 1 < l) ? input.charAt(i + 1) : 0;
            if (c == '"' || c == '\'') {
                // A literal runs to the next identical quote and has no escapes; the stored text
                // leaves out the quotes, so 'a"b' yields a"b.
                int e = input.indexOf(c, i + 1);
                if (e == -1) {
                    throw new ParseException("unterminated literal", i);
                }
                add(LITERAL, input.substring(i + 1, e), i);
                i = e + 1;
            } else if (isDigit(c) || (c == '.' && isDigit(d))) {
                while (i < l && isDigit(input.charAt(i))) {
                    i ++;
                }
                // "12.5" reads 12, the dot and then 5; "12." is also accepted and later becomes
                // 12.0.
                if (i < l && input.charAt(i) == '.') {
                    i ++;
                    while (i < l && isDigit(input.charAt(i))) {
                        i ++;
                    }
                }
                add(NUMBER, input.substring(start, i), start);
            } else if (isNameStart(c)) {
                i = name(i);
                // Joins a prefix and its local part into one NAME token, such as "ds:Signature" or
                // "ds:*". "child::x" is left for the "::" operator because the character after the
                // first colon is also a colon.
                if (i + 1 < l && input.charAt(i) == ':' && input.charAt(i + 1) != ':') {
                    if (input.charAt(i + 1) == '*') {
                        i += 2;
                    } else if (isNameStart(input.charAt(i + 1))) {
                        i = name(i + 1);
                    } else {
                        // For example "a:1": a single colon after a name must be followed by "*"
                        // or by a name start.
                        throw new ParseException("bad qualified name", i);
                    }
                }
                add(NAME, input.substring(start, i), start);
            } else if ((c == '/' && d == '/') || (c == '.' && d == '.')
                       || (c == ':' && d == ':') || (c == '!' && d == '=')
                       || (c == '<' && d == '=') || (c == '>' && d == '=')) {
                // Two-character operators are checked before single characters, so "//" is never
                // read as two "/" and "!=" never as "!" and "=".
                add(OPERATOR, input.substring(i, i + 2), i);
                i += 2;
            } else if ("/.|+-=<>()[]@,*$".indexOf(c) != -1) {
                add(OPERATOR, String.valueOf(c), i);
                i ++;
            } else {
                // A lone "!" or ":" ends up here, since neither appears in the single-character
                // operator set.
                throw new ParseException("unexpected character '" + c + "'", i);
            }
        }
    }

    /**
     * Starts at a name-start character and returns the index just past the name. Letters, digits,
     * ".", "-" and "_" may follow the first character, so "x-1" is a single NAME while "x - 1" is
     * a subtraction.
     */
    private int name(int i) {
        i ++;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')) {
                break;
            }
            i ++;
        }
        return i;
    }

    /**
     * Only ASCII digits count, so other Unicode digits cannot start or extend a number.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Digits, "-" and "." may continue a name but cannot begin one.
     */
    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private void add(int kind, String text, int offset) {
        // The three lists always grow together, so index i describes the same token in each.
        kinds.add(Integer.valueOf(kind));
        texts.add(text);
        offsets.add(Integer.valueOf(offset));
    }

    private int kind(int ahead) {
        // Clamping to the last index makes lookahead past the end return END; with tokens [a, END]
        // and pos 1, kind(1) is still END.
        int i = Math.min(pos + ahead, kinds.size() - 1);
        return ((Integer) kinds.get(i)).intValue();
    }

    private String text(int ahead) {
        int i = Math.min(pos + ahead, texts.size() - 1);
        return (String) texts.get(i);
    }

    private boolean is(int ahead, String op) {
        // Only OPERATOR tokens match, so a literal such as '=' is never taken for the equals
        // operator.
        return kind(ahead) == OPERATOR && text(ahead).equals(op);
    }

    private boolean isName(String name) {
        // The keywords or, and, div and mod are tokenized as names, so they act as operators only
        // where a caller checks for them by name.
        return kind(0) == NAME && text(0).equals(name);
    }

    private void expect(String op) throws ParseException {
        // The token is consumed only when it matches; otherwise error throws and pos stays where
        // it was.
        if (!is(0, op)) {
            error("expected " + op + " but found " + text(0));
        }
        pos ++;
    }

    private void error(String message) throws ParseException {
        // Clamped the same way as kind, so a pos past the end still reports the offset of END.
        int i = Math.min(pos, offsets.size() - 1);
        throw new ParseException(message,
                                 ((Integer) offsets.get(i)).intValue());
    }

    private static QualifiedName qname(String name) {
        // Splits at the first colon, and an unprefixed name gets a null prefix; prefixes are
        // resolved only at evaluation time. "ds:*" gives prefix ds and local part "*".
        int colon = name.indexOf(':');
        if (colon == -1) {
            return new QualifiedName(null, name);
        }
        return new QualifiedName(name.substring(0, colon),
                                 name.substring(colon + 1));
    }

    private static boolean isNodeType(String name) {
        // Names that are node tests when followed by "(", rather than function calls.
        return name.equals("node") || name.equals("text")
            || name.equals("comment") || name.equals("processing-instruction");
    }

// expressions ================================================================

    private ExprEvaluator expr() throws ParseException {
        ExprEvaluator e = andExpr();
        // Lowest precedence level; the loop makes the operator left-associative, so "a or b or c"
        // builds Or(Or(a, b), c).
        while (isName("or")) {
            pos ++;
            e = new OrExprEvaluator(e, andExpr());
        }
        return e;
    }

    private ExprEvaluator andExpr() throws ParseException {
        ExprEvaluator e = equalityExpr();
        while (isName("and")) {
            pos ++;
            e = new AndExprEvaluator(e, equalityExpr());
        }
        return e;
    }

    private ExprEvaluator equalityExpr() throws ParseException {
        ExprEvaluator e = relationalExpr();
        while (true) {
            if (is(0, "=")) {
                pos ++;
                e = new EqualExprEvaluator(e, relationalExpr());
            } else if (is(0, "!=")) {
                pos ++;
                e = new NotEqualExprEvaluator(e, relationalExpr());
            } else {
                return e;
            }
        }
    }

    private ExprEvaluator relationalExpr() throws ParseException {
        // Relational operators bind tighter than equality, so "a = b < c" builds Equal(a,
        // LessThan(b, c)).
        ExprEvaluator e = additiveExpr();
        while (true) {
            if (is(0, "<")) {
                pos ++;
                e = new LessThanExprEvaluator(e, additiveExpr());
            } else if (is(0, "<=")) {
                pos ++;
                e = new LessThanOrEqualExprEvaluator(e, additiveExpr());
            } else if (is(0, ">")) {
                pos ++;
                e = new GreaterThanExprEvaluator(e, additiveExpr());
            } else if (is(0, ">=")) {
                pos ++;
                e = new GreaterThanOrEqualExprEvaluator(e, additiveExpr());
            } else {
                return e;
            }
        }
    }

    private ExprEvaluator additiveExpr() throws ParseException {
        ExprEvaluator e = multiplicativeExpr();
        while (true) {
            // "-" here is always binary; a leading minus is handled in unaryExpr.
            if (is(0, "+")) {
                pos ++;
                e = new PlusExprEvaluator(e, multiplicativeExpr());
            } else if (is(0, "-")) {
                pos ++;
                e = new MinusExprEvaluator(e, multiplicativeExpr());
            } else {
                return e;
            }
        }
    }

    // "*", "div" and "mod" are operators here, after a complete operand
    private ExprEvaluator multiplicativeExpr() throws ParseException {
        ExprEvaluator e = unaryExpr();
        while (true) {
            if (is(0, "*")) {
                pos ++;
                e = new MultiplyExprEvaluator(e, unaryExpr());
            } else if (isName("div")) {
                pos ++;
                e = new DivideExprEvaluator(e, unaryExpr());
            } else if (isName("mod")) {
                pos ++;
                e = new ModuloExprEvaluator(e, unaryExpr());
            } else {
                return e;
            }
        }
    }

    private ExprEvaluator unaryExpr() throws ParseException {
        if (is(0, "-")) {
            pos ++;
            // The recursion nests repeated signs, so "--1" gives two negations. Because union is
            // parsed below this point, "-a|b" negates the whole union.
            return new UnaryMinusExprEvaluator(unaryExpr());
        }
        ExprEvaluator e = pathExpr();
        // Union is left-associative: "a|b|c" gives Union(Union(a, b), c).
        while (is(0, "|")) {
            pos ++;
            e = new UnionExprEvaluator(e, pathExpr());
        }
        return e;
    }

    private ExprEvaluator pathExpr() throws ParseException {
        PathExprEvaluator p = new PathExprEvaluator();
        if (is(0, "/") || is(0, "//")) {
            // An absolute path starts with a root step; a "//" also adds a descendant-or-self step
            // in separator.
            p.addStep(new RootStepEvaluator());
            boolean slash = is(0, "/");
            separator(p);
            // A lone "/", as in "/" or "/ | x", selects just the root; "//" always goes on to
            // require a step.
            if (slash && !startsStep()) {
                return p;
            }
        } else if (is(0, "(") || is(0, "$") || kind(0) == LITERAL || kind(0) == NUMBER
                   || (kind(0) == NAME && is(1, "(") && !isNodeType(text(0)))) {
            // A name followed by "(" is a function call here unless it is a node type such as
            // text(), which is parsed as a step.
            ExprEvaluator e = primaryExpr();
            // Predicates here filter the result of the primary expression, for example "$x[1]".
            while (is(0, "[")) {
                pos ++;
                e = new PredicateExprEvaluator(e, expr());
                expect("]");
            }
            if (!is(0, "/") && !is(0, "//")) {
                // With no slash after it, the filter expression is returned bare and not wrapped
                // in a path.
                return e;
            }
            // For "id('a')/b", the function's result becomes the first step and b follows it.
            p.addStep(new ExprStepEvaluator(e));
            separator(p);
        }
        // Relative paths arrive here directly, and other paths after a separator; at least one
        // step is required at this point.
        p.addStep(step());
        while (is(0, "/") || is(0, "//")) {
            separator(p);
            p.addStep(step());
        }
        return p;
    }

    private boolean startsStep() {
        // Tokens that can begin a step; this is used only to decide whether "/" stands alone.
        return kind(0) == NAME || is(0, "*") || is(0, "@")
            || is(0, ".") || is(0, "..");
    }

    // Reads a "/", or a "//" as "/descendant-or-self::node()/"
    private void separator(PathExprEvaluator p) {
        if (is(0, "//")) {
            // "a//b" becomes the steps a, descendant-or-self::node(), b.
            p.addStep(new RelativeStepEvaluator(
                AxisLibrary.getAxis("descendant-or-self"),
                new NodeNodeTestEvaluator()));
        }
        // Consumes the "/" or "//" token itself.
        pos ++;
    }

    private StepEvaluator step() throws ParseException {
        if (is(0, ".") || is(0, "..")) {
            // "." and ".." stand for self::node() and parent::node(); they return before the
            // predicate loop, so no predicates are read after them.
            String axis = is(0, ".") ? "self" : "parent";
            pos ++;
            return new RelativeStepEvaluator(AxisLibrary.getAxis(axis),
                                             new NodeNodeTestEvaluator());
        }
        String axisName = "child";
        if (is(0, "@")) {
            axisName = "attribute";
            pos ++;
        } else if (kind(0) == NAME && is(1, "::")) {
            // An explicit "axis::" prefix replaces the default child axis.
            axisName = text(0);
            pos += 2;
        }
        AxisEvaluator axis = AxisLibrary.getAxis(axisName);
        if (axis == null) {
            // For an explicit axis, pos moves back over the name and "::" so the error reports the
            // offset of the axis name.
            pos -= 2;
            error("unknown axis " + axisName);
        }
        RelativeStepEvaluator s = new RelativeStepEvaluator(axis, nodeTest());
        // Each predicate attaches to this step in order, as in "b[1][@x]".
        while (is(0, "[")) {
            pos ++;
            s.addPredicate(new PredicateEvaluator(expr()));
            expect("]");
        }
        return s;
    }

    private NodeTestEvaluator nodeTest() throws ParseException {
        if (is(0, "*")) {
            // "*" matches any name; it is stored with a null prefix and the local part "*".
            pos ++;
            return new QualifiedNameNodeTestEvaluator(new QualifiedName(null, "*"));
        }
        if (kind(0) != NAME) {
            error("expected a node test but found " + text(0));
        }
        String name = text(0);
        pos ++;
        if (!is(0, "(")) {
            // A name with no "(" is a name test, possibly prefixed like "ds:Reference".
            return new QualifiedNameNodeTestEvaluator(qname(name));
        }
        if (!isNodeType(name)) {
            // Reached for input such as "a/foo()", where a function call appears in a step
            // position.
            error("unexpected (");
        }
        pos ++;
        NodeTestEvaluator test;
        if (name.equals("node")) {
            test = new NodeNodeTestEvaluator();
        } else if (name.equals("text")) {
            test = new TextNodeTestEvaluator();
        } else if (name.equals("comment")) {
            test = new CommentNodeTestEvaluator();
        } else {
            // processing-instruction takes an optional literal target; null matches any target.
            String target = null;
            if (kind(0) == LITERAL) {
                target = text(0);
                pos ++;
            }
            test = new ProcessingInstructionNodeTestEvaluator(target);
        }
        expect(")");
        return test;
    }

    /**
     * pathExpr calls this only when the current token is a literal, a number, "(", "$" or a
     * function name before "(".
     */
    private ExprEvaluator primaryExpr() throws ParseException {
        String t = text(0);
        int k = kind(0);
        pos ++;
        if (k == LITERAL) {
            return new ConstantExprEvaluator(t);
        }
        if (k == NUMBER) {
            // Numbers become Double constants, while literals stay String constants.
            return new ConstantExprEvaluator(Double.valueOf(t));
        }
        if (k == OPERATOR && t.equals("(")) {
            ExprEvaluator e = expr();
            expect(")");
            return e;
        }
        if (k == OPERATOR && t.equals("$")) {
            if (kind(0) != NAME) {
                error("expected a variable name but found " + text(0));
            }
            t = text(0);
            pos ++;
            return new VariableReferenceExprEvaluator(qname(t));
        }
        // The function name, possibly prefixed, is resolved only at evaluation time through the
        // binding context.
        FunctionCallExprEvaluator f = new FunctionCallExprEvaluator(qname(t));
        // Skips the "(" that pathExpr saw after the name.
        pos ++;
        // "f()" gets no arguments; otherwise the arguments are full expressions separated by
        // commas.
        if (!is(0, ")")) {
            f.addArgument(expr());
            while (is(0, ",")) {
                pos ++;
                f.addArgument(expr());
            }
        }
        expect(")");
        return f;
    }
}
