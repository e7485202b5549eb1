package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * The nonterminal of an alias definition that is not embedded.
 */
public class AliasNonterminal extends Nonterminal {
    public AliasNonterminal(String name) {
        // Equal to an AliasNonterminal of the same name, never to a TypeNonterminal.
        super(name);
    }
}
