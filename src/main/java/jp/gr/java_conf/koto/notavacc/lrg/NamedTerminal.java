package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A reserved token or a string of the grammar, named by its identifier or its literal.
 */
public class NamedTerminal extends Terminal {
    public NamedTerminal(String name) {
        // A literal's name keeps its quotes, so it never equals an identifier's name.
        super(name);
    }
}
