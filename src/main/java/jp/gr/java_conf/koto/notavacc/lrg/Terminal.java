package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A symbol that the input holds.
 */
public class Terminal extends Symbol {
    /**
     * The end of the input, a terminal of its own.
     */
    public static final Terminal EOF = new Terminal("$EOF");

    /**
     * EOF is a plain Terminal, so no NamedTerminal ever equals it.
     */
    protected Terminal(String name) {
        super(name);
    }
}
