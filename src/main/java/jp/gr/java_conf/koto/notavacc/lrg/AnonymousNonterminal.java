package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A nonterminal made for a shared state. Each one has a number of its own, so it is equal only
 * to itself.
 */
public class AnonymousNonterminal extends Nonterminal {
    /**
     * Static and never reset, so numbers keep rising across runs in one JVM.
     */
    private static int numberOfInstance = 0;

    public AnonymousNonterminal() {
        super("$anonymous" + numberOfInstance++);
    }
}
