package jp.gr.java_conf.koto.notavacc.dfa;

import jp.gr.java_conf.koto.notavacc.lrg.NamedTerminal;
import jp.gr.java_conf.koto.notavacc.lrg.Terminal;
import jp.gr.java_conf.koto.notavacc.parser.Original;

/**
 * Gives the terminals of the strings of a grammar.
 */
public final class DeterministicFiniteAutomaton {
    /**
     * Every string is one terminal, named by its literal as written, quotes included, so equal
     * literals give equal terminals and none meets a reserved token's name.
     */
    public Terminal getTerminal(Original.StringExpression expression) {
        // The image is the source text with quotes and escapes kept, so two spellings of one
        // string give two different terminals.
        return new NamedTerminal(expression.string().token().getImage());
    }
}
