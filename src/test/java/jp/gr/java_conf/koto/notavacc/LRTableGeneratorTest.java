/*
 * Checks the LR table that GrammarRun.build makes from small grammar texts. Each test builds a
 * grammar at a given Logger level, then inspects the printed output, the error flag and the table.
 * The table is checked through its initial states, their transitions and reductions, and through
 * the reduction strings that GrammarRun.reductions gives.
 */
package jp.gr.java_conf.koto.notavacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import jp.gr.java_conf.koto.notavacc.lrg.AliasNonterminal;
import jp.gr.java_conf.koto.notavacc.lrg.LRTable;
import jp.gr.java_conf.koto.notavacc.lrg.NamedTerminal;
import jp.gr.java_conf.koto.notavacc.lrg.Terminal;
import jp.gr.java_conf.koto.notavacc.lrg.TypeNonterminal;

public class LRTableGeneratorTest {
    /**
     * Builds an unordered set, so that the tests can compare against GrammarRun.reductions however
     * that set happens to be ordered.
     */
    private static Set set(String... elements) {
        return new HashSet(Arrays.asList(elements));
    }

    @Test
    public void buildsAnInitialStatePerParsableTypeThatAcceptsThroughItAndEOF() throws Exception {
        GrammarRun run = GrammarRun.build(
            "$token n;\n$parsable S { left:n \"+\" right:n }\n$parsable T { n }\nU { n }\n",
            Logger.LEVEL_WARNING);
        assertEquals("", run.output);
        assertFalse(run.hasError);
        Map initial = run.table.symbolToInitialState();
        // Comparing lists checks order as well as contents: the initial states must come in
        // declaration order, S then T. U is not $parsable, so it gets no initial state.
        assertEquals(Arrays.asList(new TypeNonterminal("S"), new TypeNonterminal("T")),
                     Arrays.asList(initial.keySet().toArray()));
        Iterator iterator = initial.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            LRTable.LRState state = (LRTable.LRState)entry.getValue();
            // Shifting the type's own nonterminal from its initial state, then EOF, must reach the
            // table's final state. assertSame requires that one final state object, shared by
            // every parsable type.
            state = (LRTable.LRState)state.symbolToNextState().get(entry.getKey());
            assertSame(run.table.finalState(), state.symbolToNextState().get(Terminal.EOF));
        }
        // One label set per popped symbol: the unlabeled "+" gives [], and T's single unlabeled n
        // gives [[]]. No reduction of U is expected.
        assertEquals(set("S [[left], [], [right]]", "T [[]]"), GrammarRun.reductions(run.table));
    }

    @Test
    public void anAliasIsANonterminalUnlessEmbeddedAndItsLabelParameterTakesTheLabel()
        throws Exception {
        GrammarRun run = GrammarRun.build(
            "$token n;\n"
            + "$parsable S { first:A second:$embed A third:$embed P }\n"
            + "A = n n;\n"
            + "P = \"(\" $label:n \")\";\n",
            Logger.LEVEL_WARNING);
        assertEquals("", run.output);
        // first:A keeps A as one popped symbol, and A gets its own reduction with $label on each
        // of its two n's. Embedding A puts both n's into S, each labeled second. Embedding P puts
        // "(" n ")" into S, where only the $label:n takes third, and P gets no reduction of its
        // own.
        assertEquals(set("S [[first], [second], [second], [], [third], []]",
                         "A [[$label], [$label]]"),
                     GrammarRun.reductions(run.table));
    }

    @Test
    public void aConflictIsReportedAtLevelFourAndTheTableStillBuilt() throws Exception {
        // After "-" E with the look-ahead "+", the parser can either reduce E or shift "+", so the
        // grammar has a conflict.
        String grammar = "$parsable E { E \"+\" E | \"-\" E | \"n\" }\n";
        GrammarRun run = GrammarRun.build(grammar, Logger.LEVEL_VERBOSE);
        assertNotNull(run.table);
        assertFalse(run.hasError);
        // The conflict is printed at LEVEL_VERBOSE but does not set hasError.
        assertTrue(run.output, run.output.contains(
            "FILE:1: LALR(1) conflict: E with the input:\n"
            + "FILE:1:         \"-\" E\n"
            + "FILE:1:     and the look-a-head \"+\", where the reducible noterminals are:\n"
            + "FILE:1:         E from \"-\" E\n"
            + "FILE:1:         and shiftable.\n"));

        // At LEVEL_WARNING the same conflict prints nothing and the table is still built.
        run = GrammarRun.build(grammar, Logger.LEVEL_WARNING);
        assertNotNull(run.table);
        assertEquals("", run.output);

        // the example path holds every symbol that a reduction through $anonymous pops
        run = GrammarRun.build("$parsable S { C \"c\" }\nC { (C \"c\")* }\n",
                               Logger.LEVEL_VERBOSE);
        assertTrue(run.output, run.output.contains(
            "FILE:2:         C \"c\" C \"c\"\n"
            + "FILE:2:     and the look-a-head \"c\", where the reducible noterminals are:\n"
            + "FILE:2:         C from C \"c\" C \"c\"\n"));

        // a look-a-head that the state after $anonymous has only on another path
        run = GrammarRun.build("$parsable S { \"a\" (\"a\" | S)* }\n", Logger.LEVEL_VERBOSE);
        assertNotNull(run.table);
        assertTrue(run.output, run.output.contains(
            "FILE:1:     and the look-a-head \"a\", where the reducible noterminals are:\n"
            + "FILE:1:         S from \"a\"\n"
            + "FILE:1:         and shiftable.\n"));
    }

    @Test
    public void differentTagsOrLabelsInOneStateAreErrors() throws Exception {
        // Both alternatives begin with "a", so the two "a" symbols end up in one state, where the
        // tags x and y clash; no table is built.
        GrammarRun run = GrammarRun.build(
            "$parsable S { \"a\"#x \"b\" | \"a\"#y \"c\" }\n", Logger.LEVEL_WARNING);
        assertNull(run.table);
        assertEquals("FILE:1: An unified state has different tag(s):\n"
                     + "FILE:1:         x\nFILE:1:         y\n", run.output);

        // The same unification with the labels x and y instead of tags is also an error.
        run = GrammarRun.build(
            "$parsable S { x:\"a\" \"b\" | y:\"a\" \"c\" }\n", Logger.LEVEL_WARNING);
        assertNull(run.table);
        assertEquals("FILE:1: An unified symbol has different labeling:\n"
                     + "FILE:1:         x:\"a\"\nFILE:1:         y:\"a\"\n", run.output);

        run = GrammarRun.build(
            "$parsable S { A \"b\" | B \"c\" }\nA = \"a\"#x;\nB = \"a\"#y;\n",
            Logger.LEVEL_WARNING);
        assertTrue(run.hasError);
        assertEquals("FILE:1: S with the input: \"a\"\nFILE:1:     has the different tagging:\n"
                     + "FILE:2:         x\nFILE:3:         y\n", run.output);
    }

    @Test
    public void aNonterminalThatDerivesEmptyThroughAnotherGetsItsLookahead() throws Exception {
        // a derives empty only through b, so the look-ahead x reaches b's empty reduction from the
        // start of S a a x, past both empty a's.
        GrammarRun run = GrammarRun.build(
            "$token x;\n$parsable S { a a x }\na = b;\nb = ;\n", Logger.LEVEL_WARNING);
        LRTable.LRState initial = (LRTable.LRState)
            run.table.symbolToInitialState().get(new TypeNonterminal("S"));
        Set reductions = (Set)initial.symbolToReductions().get(new NamedTerminal("x"));
        // Only b is reducible here on x; a is reduced afterwards from the goto on b.
        assertEquals(1, reductions.size());
        LRTable.Reduction reduction = (LRTable.Reduction)reductions.iterator().next();
        assertEquals(new AliasNonterminal("b"), reduction.reducedSymbol());
        // An empty reduction pops no symbols, so it has no label sets.
        assertEquals(0, reduction.labelSetList().size());
    }
}
