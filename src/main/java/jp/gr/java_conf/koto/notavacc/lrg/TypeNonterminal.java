package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * The nonterminal of a type definition.
 */
public class TypeNonterminal extends Nonterminal {
    public TypeNonterminal(String name) {
        // Never equal to an AliasNonterminal of the same name.
        super(name);
    }
}
