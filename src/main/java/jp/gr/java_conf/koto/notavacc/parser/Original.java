/*
 * Turns a grammar text into a list of Definition trees in two passes. tokenize() first splits the
 * whole text into tokens that always end with one EOF token. Then definition(), expression(),
 * sequence(), unary() and atom() descend recursively over that list, each reading at the shared
 * position and leaving it at the first token it does not take. The tree classes have private
 * constructors, so only this reader builds them. No rule accepts an ERROR token, so a bad
 * character, string or comment surfaces as a syntax error only when the parser reaches it.
 */
package jp.gr.java_conf.koto.notavacc.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gr.java_conf.koto.notavacc.Logger;

/**
 * The syntax tree of a grammar file as it is written, and the reader that builds it.
 */
public final class Original {

    /**
     * A token of the file. Each token is an object of its own; it prints as its image.
     */
    public static class Token {
        /**
         * One of the kinds declared below, or a reserved word's or separator's own text; the
         * reader's rules test only this, never the image.
         */
        private final String kind;
        /**
         * The exact text taken, so a string keeps its quotes and backslashes, and the EOF token
         * holds the words shown in messages.
         */
        private final String image;
        private final String sourceName;
        private final int line;

        private Token(String kind, String image, String sourceName, int line) {
            this.kind = kind;
            this.image = image;
            this.sourceName = sourceName;
            this.line = line;
        }

        public String getImage() {
            return image;
        }

        public String getSourceName() {
            return sourceName;
        }

        /**
         * The 1-based line of the token's start.
         */
        public int getLine() {
            return line;
        }

        /**
         * Messages format tokens through this, so an error at the end of the text prints
         * "unexpected end of file".
         */
        public String toString() {
            return image;
        }
    }

    public static class Name {
        private final Token identifier;

        private Name(Token identifier) {
            this.identifier = identifier;
        }

        public Token identifier() {
            return identifier;
        }
    }

    public abstract static class Definition {
        private final Token identifier;

        private Definition(Token identifier) {
            this.identifier = identifier;
        }

        public Token identifier() {
            return identifier;
        }
    }

    /**
     * {@code $token NAME;}
     */
    public static class TokenReservation extends Definition {
        private TokenReservation(Token identifier) {
            super(identifier);
        }
    }

    /**
     * {@code $abstract NAME;} with no expression, or {@code [$parsable] NAME { EXPRESSION }}.
     */
    public static class TypeDefinition extends Definition {
        /**
         * Set only for the $abstract form, where the parsable keyword and the expression stay
         * null.
         */
        private final Token abstractKeyword;
        private final Token parsableKeyword;
        /**
         * Null only for an abstract type; a body written as {} gives an empty
         * SequentialExpression, not null.
         */
        private final Expression expression;

        private TypeDefinition(Token abstractKeyword, Token parsableKeyword,
                               Token identifier, Expression expression) {
            super(identifier);
            this.abstractKeyword = abstractKeyword;
            this.parsableKeyword = parsableKeyword;
            this.expression = expression;
        }

        public Token abstractKeyword() {
            return abstractKeyword;
        }

        public Token parsableKeyword() {
            return parsableKeyword;
        }

        public Expression expression() {
            return expression;
        }
    }

    /**
     * {@code NAME = EXPRESSION;}
     */
    public static class AliasDefinition extends Definition {
        private final Expression expression;

        private AliasDefinition(Token identifier, Expression expression) {
            super(identifier);
            this.expression = expression;
        }

        public Expression expression() {
            return expression;
        }
    }

    public abstract static class Expression {
    }

    /**
     * Two or more alternatives.
     */
    public static class SelectiveExpression extends Expression {
        /**
         * Holds Expression objects; an empty alternative, as in a | | b, appears here as an empty
         * SequentialExpression.
         */
        private final List operands;

        private SelectiveExpression(List operands) {
            this.operands = operands;
        }

        public List operands() {
            return operands;
        }
    }

    /**
     * A sequence of any length but one.
     */
    public static class SequentialExpression extends Expression {
        /**
         * Empty for a body or alternative with no operands, as in {}.
         */
        private final List operands;

        private SequentialExpression(List operands) {
            this.operands = operands;
        }

        public List operands() {
            return operands;
        }
    }

    /**
     * {@code OPERAND*}
     */
    public static class StarExpression extends Expression {
        private final Expression operand;

        private StarExpression(Expression operand) {
            this.operand = operand;
        }

        public Expression operand() {
            return operand;
        }
    }

    /**
     * No notation makes this one.
     */
    public static class RestrictorExpression extends Expression {
        private final Expression operand;

        private RestrictorExpression(Expression operand) {
            this.operand = operand;
        }

        public Expression operand() {
            return operand;
        }
    }

    /**
     * {@code $embed OPERAND}
     */
    public static class EmbedExpression extends Expression {
        private final Expression operand;

        private EmbedExpression(Expression operand) {
            this.operand = operand;
        }

        public Expression operand() {
            return operand;
        }
    }

    /**
     * {@code LABEL: OPERAND}, where the label is an identifier or {@code $label}.
     */
    public static class LabeledExpression extends Expression {
        /**
         * Either an IDENTIFIER token or the $label token itself; code that needs to tell them
         * apart compares the image.
         */
        private final Token label;
        private final Expression operand;

        private LabeledExpression(Token label, Expression operand) {
            this.label = label;
            this.operand = operand;
        }

        public Token label() {
            return label;
        }

        public Expression operand() {
            return operand;
        }
    }

    /**
     * {@code OPERAND#TAG}, where the operand is a string or an identifier.
     */
    public static class TagExpression extends Expression {
        /**
         * Always an IDENTIFIER token, taken after #.
         */
        private final Token tag;
        private final Expression operand;

        private TagExpression(Token tag, Expression operand) {
            this.tag = tag;
            this.operand = operand;
        }

        public Token tag() {
            return tag;
        }

        public Expression operand() {
            return operand;
        }
    }

    public static class StringLiteral {
        /**
         * A STRING token with its quotes and escapes as written; no escape is decoded.
         */
        private final Token token;

        private StringLiteral(Token token) {
            this.token = token;
        }

        public Token token() {
            return token;
        }
    }

    public static class StringExpression extends Expression {
        private final StringLiteral string;

        private StringExpression(StringLiteral string) {
            this.string = string;
        }

        public StringLiteral string() {
            return string;
        }
    }

    public static class IdentifierExpression extends Expression {
        private final Name name;

        private IdentifierExpression(Name name) {
            this.name = name;
        }

        public Name name() {
            return name;
        }
    }

    // the reader
    //
    private static final String IDENTIFIER = "IDENTIFIER";
    private static final String STRING = "STRING";
    private static final String EOF = "EOF";
    /**
     * The kind of a token that no rule accepts: an unknown character or reserved word, an
     * unclosed string or comment.
     */
    private static final String ERROR = "ERROR";
    /**
     * Each of these characters is one token by itself; a lone / is none of them and becomes ERROR.
     */
    private static final String SEPARATORS = ";={}()|*:#";
    /**
     * Only these $ words are tokens; any other word starting with $ becomes an ERROR token.
     */
    private static final List RESERVED_WORDS = Arrays.asList(new String[] {
        "$token", "$abstract", "$parsable", "$embed", "$label" });

    private final Logger logger;
    /**
     * Filled once by the constructor and ended by an EOF token, so reading at position, and at
     * position + 1 while the current token is not EOF, stays in range.
     */
    private final List tokens = new ArrayList();
    /**
     * Index of the current token; only next() moves it, one step at a time.
     */
    private int position = 0;

    private Original(String text, String sourceName, Logger logger) {
        this.logger = logger;
        tokenize(text, sourceName);
    }

    /**
     * Reads the definitions of a grammar text in their order. A syntax error is reported at the
     * first token that no rule accepts, and ends the run with a FatalErrorException.
     */
    public static List read(String text, String sourceName, Logger logger) {
        Original reader = new Original(text, sourceName, logger);
        List result = new ArrayList();
        // Each definition() call takes one whole definition, so the loop stops only when EOF is
        // current; an empty text gives an empty list.
        while (!reader.at(EOF)) {
            result.add(reader.definition());
        }
        return result;
    }

    /**
     * A reserved word or a separator is its own kind.
     */
    private void tokenize(String text, String sourceName) {
        // Line of the next character, raised at each newline, including those inside block
        // comments.
        int line = 1;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // i already points past c, so a branch that takes only one character need not move it.
            int start = i++;
            String kind;
            if (c == '\n') {
                line++;
                continue;
            } else if (Character.isWhitespace(c)) {
                continue;
            } else if (text.startsWith("//", start)) {
                // Stops at the newline without taking it, so the next pass counts that line.
                i = text.indexOf('\n', start);
                i = (i < 0) ? text.length() : i;
                continue;
            } else if (text.startsWith("/*", start)) {
                i = text.indexOf("*/", start + 2) + 2;
                // An unclosed comment ends tokenizing here, leaving one ERROR token followed by
                // EOF.
                if (i < 2) {
                    tokens.add(new Token(ERROR, "/*", sourceName, line));
                    break;
                }
                // The comment's newlines are counted only now, after its start line has been used.
                for (int j = start; j < i; j++) {
                    if (text.charAt(j) == '\n') {
                        line++;
                    }
                }
                continue;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                // Only the first character may be $, so "$a$b" yields two words, "$a" and "$b".
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i))
                                             || text.charAt(i) == '_')) {
                    i++;
                }
                if (c != '$') {
                    kind = IDENTIFIER;
                } else if (RESERVED_WORDS.contains(text.substring(start, i))) {
                    kind = text.substring(start, i);
                } else {
                    kind = ERROR;
                }
            } else if (c == '"') {
                // Stays ERROR until a closing quote is found on the same line; an unclosed string
                // stops before the newline.
                kind = ERROR;
                while (i < text.length() && text.charAt(i) != '\n') {
                    char d = text.charAt(i++);
                    if (d == '"') {
                        kind = STRING;
                        break;
                    } else if (d == '\\' && i < text.length() && text.charAt(i) != '\n') {
                        i++;
                    }
                }
            } else if (SEPARATORS.indexOf(c) >= 0) {
                kind = String.valueOf(c);
            } else {
                kind = ERROR;
            }
            // Every branch that reaches here has set kind and moved i past the token's last
            // character.
            tokens.add(new Token(kind, text.substring(start, i), sourceName, line));
        }
        // Carries the last line counted, so an error at the end points at the file's last line.
        tokens.add(new Token(EOF, "end of file", sourceName, line));
    }

    private boolean at(String kind) {
        // Reads without consuming; kinds compare by equals because reserved words are made by
        // substring, not shared constants.
        return ((Token)tokens.get(position)).kind.equals(kind);
    }

    private Token next() {
        return (Token)tokens.get(position++);
    }

    /**
     * Takes the current token if it has the kind; otherwise the error names the token found, not
     * the one wanted.
     */
    private Token expect(String kind) {
        if (!at(kind)) {
            Token token = (Token)tokens.get(position);
            logger.fatal("syntax error: unexpected {0}", token);
        }
        return next();
    }

    /**
     * The first token chooses the form: $token and $abstract take NAME and ;, anything else is a
     * type or alias body.
     */
    private Definition definition() {
        if (at("$token")) {
            next();
            Token identifier = expect(IDENTIFIER);
            expect(";");
            return new TokenReservation(identifier);
        } else if (at("$abstract")) {
            Token abstractKeyword = next();
            Token identifier = expect(IDENTIFIER);
            expect(";");
            return new TypeDefinition(abstractKeyword, null, identifier, null);
        }
        Token parsableKeyword = at("$parsable") ? next() : null;
        Token identifier = expect(IDENTIFIER);
        // An = after the name makes an alias only without $parsable, so $parsable X = ... fails at
        // the { expected below.
        if (parsableKeyword == null && at("=")) {
            next();
            Expression expression = expression();
            expect(";");
            return new AliasDefinition(identifier, expression);
        }
        expect("{");
        Expression expression = expression();
        expect("}");
        return new TypeDefinition(null, parsableKeyword, identifier, expression);
    }

    /**
     * Alternatives are sequences split by |; a single one is returned unwrapped, so no
     * SelectiveExpression has one operand.
     */
    private Expression expression() {
        List operands = new ArrayList();
        operands.add(sequence());
        while (at("|")) {
            next();
            operands.add(sequence());
        }
        if (operands.size() == 1) {
            return (Expression)operands.get(0);
        }
        return new SelectiveExpression(operands);
    }

    /**
     * Takes unary operands while the current token can start one, so it stops without error at |,
     * ), }, ; or anything else.
     */
    private Expression sequence() {
        List operands = new ArrayList();
        while (at(IDENTIFIER) || at(STRING) || at("$label") || at("$embed") || at("(")) {
            operands.add(unary());
        }
        // One operand is returned as is; zero, or two and more, get a SequentialExpression.
        if (operands.size() == 1) {
            return (Expression)operands.get(0);
        }
        return new SequentialExpression(operands);
    }

    private Expression unary() {
        // && binds tighter than ||, so $label always starts a label while an identifier does so
        // only when : follows; position + 1 exists because the current token is not EOF.
        if (at("$label") || at(IDENTIFIER)
            && ((Token)tokens.get(position + 1)).kind.equals(":")) {
            Token label = next();
            expect(":");
            // The label covers the whole following unary, so l: x* labels the star, not x.
            return new LabeledExpression(label, unary());
        } else if (at("$embed")) {
            next();
            return new EmbedExpression(unary());
        }
        Expression result = atom();
        // Stars stack outward: x** becomes a star of a star of x.
        while (at("*")) {
            next();
            result = new StarExpression(result);
        }
        return result;
    }

    private Expression atom() {
        // Parentheses only group, making no node of their own, and accept no # tag after ).
        if (at("(")) {
            next();
            Expression result = expression();
            expect(")");
            return result;
        }
        Expression result;
        if (at(STRING)) {
            result = new StringExpression(new StringLiteral(next()));
        } else {
            // Also reached after a label or $embed followed by a token that starts nothing, so
            // that token is reported as unexpected.
            result = new IdentifierExpression(new Name(expect(IDENTIFIER)));
        }
        // The tag binds to the string or name before any star, so x#t* is a star of a tagged x.
        if (at("#")) {
            next();
            result = new TagExpression(expect(IDENTIFIER), result);
        }
        return result;
    }
}
