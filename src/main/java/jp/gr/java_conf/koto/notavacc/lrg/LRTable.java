package jp.gr.java_conf.koto.notavacc.lrg;

import java.util.List;
import java.util.Map;

import jp.gr.java_conf.koto.notavacc.parser.Original;

/**
 * An LR table: an initial state for each parsable type, and the state that accepts.
 */
public abstract class LRTable {
    /**
     * Maps each parsable type's nonterminal to its initial state.
     */
    public abstract Map symbolToInitialState();

    /**
     * A single state for the whole table, while initial states are one per parsable type.
     */
    public abstract LRState finalState();

    /**
     * The maps are raw: keys are Symbols, values are LRStates or sets of Reductions, as each
     * method says.
     */
    public interface LRState {
        /**
         * Maps each shiftable symbol to the state after it.
         */
        Map symbolToNextState();

        /**
         * Maps each look-a-head symbol to the set of its reductions.
         */
        Map symbolToReductions();

        /**
         * The tag of the state, or null.
         */
        Original.Token tag();
    }

    public interface Reduction {
        Nonterminal reducedSymbol();

        /**
         * One label set for each symbol of the reduced rule, left to right.
         */
        List labelSetList();
    }
}
