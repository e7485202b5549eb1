package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A symbol that a rule reduces to.
 */
public abstract class Nonterminal extends Symbol {
    /**
     * Each subclass is a namespace of its own, since Symbol.equals compares classes.
     */
    protected Nonterminal(String name) {
        super(name);
    }
}
