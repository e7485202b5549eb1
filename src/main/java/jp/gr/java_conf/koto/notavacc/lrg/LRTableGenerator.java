/*
 * Builds an LALR(1) parse table from a grammar whose rules have regular right-hand sides. generate
 * turns each rule body into a nondeterministic automaton, converts it to a deterministic one by
 * subset construction and minimizes it, so each nonterminal maps to the initial state of its own
 * automaton. buildCFG then splits every automaton state that has several incoming links by
 * introducing anonymous nonterminals, after which each state is reached by at most one link and a
 * reduction's right-hand side can be read back through predecessors. LR states are built over sets
 * of these automaton states, then tagged, given lookaheads from nullability and FIRST sets, and
 * given reductions, with conflicts reported along an example input. The inner classes share the
 * same state objects by reference and fill their fields step by step in that order.
 */
package jp.gr.java_conf.koto.notavacc.lrg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.gr.java_conf.koto.notavacc.Environment;
import jp.gr.java_conf.koto.notavacc.Logger;
import jp.gr.java_conf.koto.notavacc.Module;
import jp.gr.java_conf.koto.notavacc.dfa.DeterministicFiniteAutomaton;
import jp.gr.java_conf.koto.notavacc.parser.Original;
import jp.gr.java_conf.koto.notavacc.parser.Parser;
import jp.gr.java_conf.koto.notavacc.util.MultiMap;
import jp.gr.java_conf.koto.notavacc.util.TreeStack;
import jp.gr.java_conf.koto.notavacc.util.TreeStackSet;

/**
 * The fields root, dfa and nonterminalToHint are written during generate and read by the private
 * helpers and inner classes; nonterminalToHint only grows, so hints recorded by earlier calls stay
 * in it.
 */
public final class LRTableGenerator extends Module {
    public LRTableGenerator(Environment env) {
        super(env);
    }

    /**
     * Runs the whole pipeline on one grammar and returns a table whose initial states belong to
     * the parsable type definitions. The order matters: LR states need the reshaped automata,
     * tagging and example paths need finished LR states, reductions read the lookaheads that
     * delivery fills in, and the state report prints reductions only once they exist.
     */
    public LRTable generate(Parser.Root root, DeterministicFiniteAutomaton dfa) {
        this.root = root;
        this.dfa = dfa;

        logger.verbose(environment.processingFile,
                       "generating extended CFG.");

        // generates extended CFG
        //
        Map symbolToInitialState = new LinkedHashMap();
        // A single accepting NFA state is shared by all rules; a deterministic state becomes final
        // exactly when its epsilon closure contains it.
        NondeterministicState finalState = new NondeterministicState();

        Iterator typeIterator = root.typeDefinitions().iterator();
        while (typeIterator.hasNext()) {
            Original.TypeDefinition def = (Original.TypeDefinition)
                typeIterator.next();
            // Abstract type definitions get no automaton and so no rule of their own.
            if (def.abstractKeyword() == null) {
                Symbol symbol = getNonterminal(def);
                NondeterministicState initialState =
                    new NondeterministicState();
                // Type rules start with no labels and with embedding off, so aliases they name
                // become plain nonterminal links unless an embed expression says otherwise.
                link(initialState, def.expression(), finalState);
                DeterministicConverter converter =
                    new DeterministicConverter();
                DeterministicState state =
                    converter.createDeterministicState
                    (Collections.singleton(initialState), finalState);
                // Minimization runs on this rule's automaton alone, and the value stored for the
                // symbol is the minimized initial state.
                state = buildMinimalForm(state);
                symbolToInitialState.put(symbol, state);
            }
        }

        Iterator aliasIterator = root.aliasDefinitions().iterator();
        while (aliasIterator.hasNext()) {
            Original.AliasDefinition def = (Original.AliasDefinition)
                aliasIterator.next();

            // With an explicit parameter label, "$label" is offered only as an argument label, so
            // just the sub-expressions labeled "$label" receive it; otherwise "$label" is pushed
            // onto the labels of every link the alias body creates.
            TreeStackSet argumentLabels = TreeStackSet.EMPTY_SET;
            TreeStackSet labels = TreeStackSet.EMPTY_SET;
            if (root.hasExplicitParameterLabel(def)) {
                argumentLabels = TreeStackSet.push(argumentLabels,
                                                   "$label");
            } else {
                labels = TreeStackSet.push(labels,
                                           "$label");
            }

            Symbol symbol = getNonterminal(def);
            // Alias bodies go through the same NFA, subset construction and minimization steps as
            // type rules, differing only in these starting label sets.
            NondeterministicState initialState = new NondeterministicState();
            link(false, TreeStackSet.EMPTY_SET,
                 argumentLabels, labels,
                 initialState, def.expression(), finalState);
            DeterministicConverter converter =
                new DeterministicConverter();
            DeterministicState state =
                converter.createDeterministicState
                (Collections.singleton(initialState), finalState);
            state = buildMinimalForm(state);
            symbolToInitialState.put(symbol, state);
        }

        // The conversions log tag conflicts and label conflicts as errors; if any were logged,
        // logger.fatal() is called before the automata are reshaped.
        if (logger.hasError()) {
            logger.fatal();
        }

        Set allStates = allStates(symbolToInitialState);
        logger.verbose(environment.processingFile,
                       "generated.  {0} states.",
                       new Integer(allStates.size()));

        logger.verbose(environment.processingFile,
                       "generating CFG.");

        // buildCFG mutates the existing states in place and may add anonymous nonterminals and new
        // states, so the state set is collected again from the returned map.
        symbolToInitialState = buildCFG(symbolToInitialState, allStates);

        allStates = allStates(symbolToInitialState);
        logger.verbose(environment.processingFile,
                       "generated.  {0} states.",
                       new Integer(allStates.size()));
        reportStates(symbolToInitialState, allStates);

        // Inverse lookup from a rule's initial state to its nonterminal, used by tagging,
        // reduction building and example paths to recognize where a rule begins; the assert fails
        // if two symbols share one initial state.
        Map initialStateToSymbol =
            new HashMap(symbolToInitialState.size());
        Iterator entryIterator = symbolToInitialState.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            initialStateToSymbol.put(entry.getValue(), entry.getKey());
        }
        assert(initialStateToSymbol.size() == symbolToInitialState.size());

        // generates LR states
        //
        logger.verbose(environment.processingFile,
                       "generating LR states.");

        // One accepting core is shared by the augmented rules of all parsable types; adding it to
        // allStates lets nullability and FIRST computations cover it.
        DeterministicState extendedFinalState = new DeterministicState();
        allStates.add(extendedFinalState);

        Map symbolToInitialLRState =
            new LinkedHashMap();
        LRStateBuilder builder =
            new LRStateBuilder(symbolToInitialState);

        // Collected into a LinkedHashSet, so initial LR states are created in declaration order.
        Set definitions = new LinkedHashSet();
        Iterator definitionIterator = root.typeDefinitions().iterator();
        while (definitionIterator.hasNext()) {
            Original.TypeDefinition def = (Original.TypeDefinition)
                definitionIterator.next();
            if (def.parsableKeyword() != null) {
                definitions.add(def);
            }
        }
        Iterator parsableIterator = definitions.iterator();
        while (parsableIterator.hasNext()) {
            Original.TypeDefinition def = (Original.TypeDefinition)
                parsableIterator.next();
            TypeNonterminal symbol = getNonterminal(def);
            DeterministicState initialState =
                (DeterministicState)symbolToInitialState.get(symbol);

            // These two states form an augmented rule for the parsable type: its symbol followed
            // by EOF, ending in the shared final core. Both links carry no labels and use the
            // definition's identifier as hint.
            DeterministicState extendedInitialState =
                new DeterministicState();
            DeterministicState extendedMediumState =
                new DeterministicState();

            extendedInitialState.symbolToLink.put
                (symbol,
                 new Link(Collections.EMPTY_SET,
                          symbol,
                          def.identifier()));
            extendedInitialState.symbolToState.put(symbol,
                                                   extendedMediumState);
            // With the extended states in allStates, the lookahead deliverer computes FIRST of the
            // medium state as {EOF}, which becomes the lookahead of the parsable rule's items.
            allStates.add(extendedInitialState);

            extendedMediumState.symbolToLink.put
                (Terminal.EOF,
                 new Link(Collections.EMPTY_SET,
                          Terminal.EOF,
                          def.identifier()));
            extendedMediumState.symbolToState.put(Terminal.EOF,
                                                  extendedFinalState);
            allStates.add(extendedMediumState);

            // Each parsable type gets its own initial LR state whose only kernel item is the start
            // of its augmented rule.
            LRState state =
                builder.createLRState
                (Collections.singleton(extendedInitialState));
            symbolToInitialLRState.put(symbol, state);
        }
        // LR states are memoized by their kernel-core set, so when an EOF shift leads to exactly
        // this core the builder returns this same state.
        LRState finalLRState = builder.createLRState
            (Collections.singleton(extendedFinalState));

        LRHelper lrHelper = new LRHelper(symbolToInitialLRState,
                                         finalLRState);

        logger.verbose(environment.processingFile,
                       "generated.  {0} states.",
                       new Integer(lrHelper.allLRStates().size()));

        logger.verbose(environment.processingFile,
                       "tagging.");
        tagLRStates(lrHelper, initialStateToSymbol);
        logger.verbose(environment.processingFile,
                       "tagged.");

        logger.verbose(environment.processingFile,
                       "delivering look-a-head.");
        // Constructing the deliverer computes nullability and FIRST sets over allStates at once,
        // so allStates must already include the extended states.
        LookaheadDeliverer deliverer =
            new LookaheadDeliverer(symbolToInitialState,
                                   allStates);
        deliverer.deliverLookahead(lrHelper);
        logger.verbose(environment.processingFile,
                       "delivered.");

        logger.verbose(environment.processingFile,
                       "generating reductions.");
        // The generator derives predecessor links from allStates when built; after buildCFG each
        // state has at most one incoming link, which getReduction relies on.
        ReductionGenerator generator =
            new ReductionGenerator(symbolToInitialState,
                                   initialStateToSymbol,
                                   allStates);
        generator.generateReductions(lrHelper);
        logger.verbose(environment.processingFile,
                       "generated.");

        reportLRStates(lrHelper);

        logger.verbose(environment.processingFile,
                       "generating LR table.");
        LRTable result = buildLRTable(lrHelper);
        logger.verbose(environment.processingFile, "generated.");
        return result;
    }

    /**
     * Builds a fresh nonterminal from the definition's canonical name and records the definition's
     * identifier token as the hint used in error and conflict reports.
     */
    private AliasNonterminal getNonterminal(Original.AliasDefinition definition) {
        AliasNonterminal result =
            new AliasNonterminal(root.getCanonicalName(definition));
        nonterminalToHint.put(result, definition.identifier());
        return result;
    }

    private Original.Token getHint(AliasNonterminal nonterminal) {
        return (Original.Token)nonterminalToHint.get(nonterminal);
    }

    private TypeNonterminal getNonterminal(Original.TypeDefinition definition) {
        TypeNonterminal result =
            new TypeNonterminal(root.getCanonicalName(definition));
        nonterminalToHint.put(result, definition.identifier());
        return result;
    }

    private Original.Token getHint(TypeNonterminal nonterminal) {
        return (Original.Token)nonterminalToHint.get(nonterminal);
    }

    /**
     * Callers pass only type or alias nonterminals; any other kind would reach the alias cast.
     */
    private Original.Token getHint(Nonterminal nonterminal) {
        if (nonterminal instanceof TypeNonterminal) {
            return getHint((TypeNonterminal)nonterminal);
        } else {
            return getHint((AliasNonterminal)nonterminal);
        }
    }

    /**
     * Entry point for a type rule body: no embedding, no opened aliases and empty label sets.
     */
    private void link(NondeterministicState initialState,
                      Original.Expression expression,
                      NondeterministicState finalState) {
        link(false,
             TreeStackSet.EMPTY_SET,
             TreeStackSet.EMPTY_SET,
             TreeStackSet.EMPTY_SET,
             initialState, expression, finalState);
    }

    /**
     * Adds NFA transitions from initialState to finalState that accept expression, recursing over
     * the expression tree. embed tells whether an alias named directly here is inlined,
     * openedAlias holds the aliases already inlined on the current path, argumentLabels is what a
     * "$label" label expands to, and labels is the set attached to every terminal or nonterminal
     * link created below.
     */
    private void link(boolean embed,
                      TreeStackSet openedAlias,
                      TreeStackSet argumentLabels,
                      TreeStackSet labels,
                      NondeterministicState initialState,
                      Original.Expression expression,
                      NondeterministicState finalState) {
        // Each alternative is linked between the same two states, so the NFA may take any of them.
        if (expression instanceof Original.SelectiveExpression) {
            Original.SelectiveExpression exp =
                (Original.SelectiveExpression)expression;
            Iterator operandIterator = exp.operands().iterator();
            while (operandIterator.hasNext()) {
                Original.Expression operand = (Original.Expression)
                    operandIterator.next();
                link(embed,
                     openedAlias,
                     argumentLabels, labels,
                     initialState, operand, finalState);
            }
        } else if (expression instanceof Original.SequentialExpression) {
            Original.SequentialExpression exp =
                (Original.SequentialExpression)expression;
            // Operands are chained through fresh intermediate states and only the last one ends in
            // finalState; for a b c the states run initial, t1, t2, final.
            if (!exp.operands().isEmpty()) {
                Iterator operandIterator = exp.operands().iterator();
                while (operandIterator.hasNext()) {
                    Original.Expression operand = (Original.Expression)
                        operandIterator.next();
                    NondeterministicState tmp;
                    if (operandIterator.hasNext()) {
                        tmp = new NondeterministicState();
                    } else {
                        tmp = finalState;
                    }
                    link(embed,
                         openedAlias,
                         argumentLabels, labels,
                         initialState, operand, tmp);
                    initialState = tmp;
                }
                return;
            } else {
                // An empty sequence accepts the empty input, so it becomes a single epsilon move.
                initialState.epsilonLink(finalState);
            }
        } else if (expression instanceof Original.StarExpression) {
            Original.StarExpression exp =
                (Original.StarExpression)expression;
            // The operand loops on one fresh state: for a* the NFA is initial -ε-> tmp, tmp -a->
            // tmp, tmp -ε-> final, accepting zero or more a.
            NondeterministicState tmp = new NondeterministicState();
            initialState.epsilonLink(tmp);
            link(embed,
                 openedAlias,
                 argumentLabels, labels,
                 tmp, exp.operand(), tmp);
            tmp.epsilonLink(finalState);
        } else if (expression instanceof Original.RestrictorExpression) {
            Original.RestrictorExpression exp =
                (Original.RestrictorExpression)expression;
            // A restrictor adds no transitions of its own; only its operand is linked.
            link(embed,
                 openedAlias,
                 argumentLabels, labels,
                 initialState, exp.operand(), finalState);
        } else if (expression instanceof Original.LabeledExpression) {
            Original.LabeledExpression exp =
                (Original.LabeledExpression)expression;
            // The label "$label" stands for the argument labels handed down by an enclosing
            // inlined alias or alias rule; any other label is added by name.
            if (exp.label().getImage().equals("$label")) {
                labels = TreeStackSet.pushAll
                    (labels, argumentLabels);
            } else {
                labels = TreeStackSet.push
                    (labels, exp.label().getImage());
            }
            link(embed,
                 openedAlias,
                 argumentLabels, labels,
                 initialState, exp.operand(), finalState);
        } else if (expression instanceof Original.EmbedExpression) {
            Original.EmbedExpression exp =
                (Original.EmbedExpression)expression;
            // Embedding is switched on for the operand, so an alias it names directly is inlined
            // instead of becoming a nonterminal link.
            link(true,
                 openedAlias,
                 argumentLabels, labels,
                 initialState, exp.operand(), finalState);
        } else if (expression instanceof Original.TagExpression) {
            Original.TagExpression exp =
                (Original.TagExpression)expression;
            // The tag sits on a fresh state entered only by the operand's own transition, so the
            // deterministic state after the tagged token carries the tag.
            NondeterministicState tmp =
                new NondeterministicState();
            tmp.tag = exp.tag();
            Original.Expression operand = exp.operand();
            // A tag's operand must be a string or an identifier; any other kind fails the cast.
            // Embedding is off here, so a tagged alias stays a nonterminal.
            if (operand instanceof Original.StringExpression) {
                link(false,
                     openedAlias,
                     argumentLabels, labels,
                     initialState,
                     operand,
                     tmp);
            } else {
                link(false,
                     openedAlias,
                     argumentLabels, labels,
                     initialState,
                     (Original.IdentifierExpression)operand,
                     tmp);
            }
            // The epsilon move keeps the tagged state a distinct NFA state while the rule
            // continues at finalState.
            tmp.epsilonLink(finalState);
        } else if (expression instanceof Original.StringExpression) {
            Original.StringExpression exp =
                (Original.StringExpression)expression;
            // A string becomes a terminal link using the terminal dfa assigns to it, carrying the
            // current labels and the string's token as hint.
            Terminal terminal = dfa.getTerminal(exp);
            Link link = new Link(labels, terminal, exp.string().token());
            initialState.link(link, finalState);
        } else {
            // Every remaining kind is treated as an identifier; the static type
            // IdentifierExpression selects the overload below instead of recursing into this
            // method.
            Original.IdentifierExpression exp =
                (Original.IdentifierExpression)expression;
            link(embed,
                 openedAlias,
                 argumentLabels, labels,
                 initialState, exp, finalState);
        }
    }

    /**
     * Resolves the identifier to its definition and links one symbol for it, or inlines an alias
     * body when embedding is on.
     */
    private void link(boolean embed,
                      TreeStackSet openedAlias,
                      TreeStackSet argumentLabels,
                      TreeStackSet labels,
                      NondeterministicState initialState,
                      Original.IdentifierExpression exp,
                      NondeterministicState finalState) {
        Original.Definition def = root.getDefinition(exp.name());
        Original.Token hint = exp.name().identifier();
        if (def instanceof Original.TypeDefinition) {
            Original.TypeDefinition d = (Original.TypeDefinition)def;
            // A type reference is always a single nonterminal link and is never inlined.
            Link link = new Link(labels, getNonterminal(d), hint);
            initialState.link(link, finalState);
        } else if (def instanceof Original.AliasDefinition) {
            Original.AliasDefinition d = (Original.AliasDefinition)def;
            // An alias is inlined only when embedding is on and it is not already on openedAlias,
            // which stops an alias that names itself from being expanded forever; a repeated
            // reference falls back to a nonterminal link.
            if (embed && !openedAlias.contains(d)) {
                openedAlias = TreeStackSet.push(openedAlias, d);
                // With an explicit parameter label, the labels collected so far become the
                // arguments for "$label" inside and the body's links start unlabeled; otherwise
                // the current labels flow onto every link of the body and "$label" inside adds
                // nothing.
                if (root.hasExplicitParameterLabel(d)) {
                    argumentLabels = labels;
                    labels = TreeStackSet.EMPTY_SET;
                } else {
                    argumentLabels = TreeStackSet.EMPTY_SET;
                }
                // Embedding is reset for the inlined body, so aliases inside it stay nonterminals
                // unless their own reference is embedded.
                link(false,
                     openedAlias,
                     argumentLabels, labels,
                     initialState, d.expression(), finalState);
            } else {
                Link link = new Link(labels, getNonterminal(d), hint);
                initialState.link(link, finalState);
            }
        } else { // TokenReservation
            // A token reservation becomes a named terminal built from its canonical name.
            Original.TokenReservation d = (Original.TokenReservation)def;
            Link link = new Link(labels,
                                 new NamedTerminal(root.getCanonicalName(d)),
                                 hint);
            initialState.link(link, finalState);
        }
    }

    /**
     * Returns every state reachable from the given initial states by a depth-first walk; the
     * LinkedHashSet keeps discovery order and its add result stops the walk at states already
     * seen, so cycles end.
     */
    private Set allStates(Map symbolToInitialState) {
        Set result = new LinkedHashSet();
        allStates(result, symbolToInitialState.values());
        return result;
    }

    private void allStates(Set result, Collection states) {
        Iterator stateIterator = states.iterator();
        while (stateIterator.hasNext()) {
            DeterministicState state = (DeterministicState)stateIterator.next();
            if (result.add(state)) {
                allStates(result, state.symbolToState.values());
            }
        }
    }

    private void reportStates(Map symbolToInitialState, Set allStates) {
        // The report is skipped below the most verbose level.
        if (logger.verboseLevel() < Logger.LEVEL_VERBOSEST) {
            return;
        }

        logger.verbosest(environment.processingFile,
                         "----States Report----");
        Iterator it;
        it = symbolToInitialState.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            Symbol symbol = (Symbol)entry.getKey();
            DeterministicState state = (DeterministicState)entry.getValue();
            logger.verbosest("{0} => x{1}", symbol, state);
        }

        it = allStates.iterator();
        while (it.hasNext()) {
            DeterministicState state =
                (DeterministicState)it.next();
            logger.verbosest("-- {0} --", state);
            if (state.isFinal) {
                logger.verbosest("    FINAL STATE");
            }
            if (state.tag != null) {
                logger.verbosest("    TAG: " + state.tag);
            }
            Iterator linkIterator = state.symbolToState.entrySet().iterator();
            while (linkIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)linkIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                DeterministicState s = (DeterministicState)entry.getValue();
                Link link = (Link)state.symbolToLink.get(symbol);
                logger.verbosest("        {0} ==> x{1}", link, s);
            }
        }
    }

    /**
     * Wraps one automaton in a map keyed by null so the map-based minimization below can be
     * reused; the same null key reads the result back.
     */
    private DeterministicState buildMinimalForm(DeterministicState
                                                initialState) {
        Map symbolToInitialState = Collections.singletonMap(null, initialState);
        Set allStates = allStates(symbolToInitialState);
        symbolToInitialState = buildMinimalForm(symbolToInitialState, allStates);
        return (DeterministicState)symbolToInitialState.get(null);
    }

    /**
     * Partition refinement: states start in groups by tag and final flag, each group is split by
     * where its states' transitions lead until nothing splits, and one new state is then built per
     * group.
     */
    private Map buildMinimalForm(Map symbolToInitialState,
                                 Set allStates) {
        // Splits the states into groups of equivalent states until no group
        // changes any more, then builds one new state for each group.
        //

        Set initialStates = new HashSet(symbolToInitialState.values());
        List groups = new ArrayList(allStates.size());
        Map stateToGroupID = new HashMap();
        Map tagAndFinalToGroupID = new LinkedHashMap();
        Iterator stateIterator = allStates.iterator();
        while (stateIterator.hasNext()) {
            DeterministicState state = (DeterministicState)stateIterator.next();
            String tag = (state.tag == null) ? null : state.tag.getImage();
            // States share a starting group only when both tag text and final flag match; two
            // untagged final states start together, while an untagged non-final state starts
            // elsewhere.
            Object key = Arrays.asList(new Object[] {tag, new Boolean(state.isFinal)});
            Integer groupID;
            // Each initial state gets a group of its own, so a rule's start state is never merged
            // with another state even when they behave alike.
            if (initialStates.contains(state)) {
                groupID = new Integer(groups.size());
                groups.add(new LinkedList());
            } else {
                groupID = (Integer)tagAndFinalToGroupID.get(key);
                if (groupID == null) {
                    groupID = new Integer(groups.size());
                    groups.add(new LinkedList());
                    tagAndFinalToGroupID.put(key, groupID);
                }
            }
            List states = (List)groups.get(groupID.intValue());
            states.add(state);
            stateToGroupID.put(state, groupID);
        }

        // Groups are visited round-robin. The index of the last group that split is remembered,
        // and the loop stops when it comes back to that index without another split, meaning a
        // full cycle made no change. If the first pass splits nothing, lastModifiedIndex stays -1
        // and the loop stops at the end of that pass.
        int lastModifiedIndex = -1;
        for (int i = 0; ; i++) {
            if (i >= groups.size()) {
                if (lastModifiedIndex == -1) {
                    break;
                } else {
                    i -= groups.size();
                }
            }

            List group = (List)groups.get(i);
            assert(!group.isEmpty());

            if (group.size() > 1) {
                Map keyToStateList = new LinkedHashMap();
                Iterator groupIterator = group.iterator();
                while (groupIterator.hasNext()) {
                    DeterministicState state =
                        (DeterministicState)groupIterator.next();
                    // The key is the set of (symbol, labels, target group) triples of a state's
                    // outgoing links, so two states stay together only if they move on the same
                    // symbols, with the same labels, into the same groups. Link hints are not part
                    // of the key.
                    Set key = new HashSet();
                    Iterator linkIterator =
                        state.symbolToLink.entrySet().iterator();
                    while (linkIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)linkIterator.next();
                        Symbol symbol = (Symbol)entry.getKey();
                        Link link = (Link)entry.getValue();
                        DeterministicState nextState =
                            (DeterministicState)state.symbolToState.get(symbol);
                        key.add(Arrays.asList(new Object[] {
                            symbol,
                            link.labels,
                            stateToGroupID.get(nextState) }));
                    }
                    List list = (List)keyToStateList.get(key);
                    if (list == null) {
                        list = new LinkedList();
                        keyToStateList.put(key, list);
                    }
                    list.add(state);
                }

                // A single key means this group is stable for now; reaching lastModifiedIndex
                // again without a split ends the loop.
                if (keyToStateList.size() <= 1) {
                    if (i == lastModifiedIndex) {
                        break;
                    } else {
                        continue;
                    }
                }

                // For a group [B, C] where B has no links and C has x into group 2, the keys
                // differ: B moves to a new group at the end of the list and C keeps index i. Every
                // moved state is re-indexed in stateToGroupID so later keys see the split.
                lastModifiedIndex = i;
                groupIterator = keyToStateList.values().iterator();
                while (groupIterator.hasNext()) {
                    List states = (List)groupIterator.next();
                    if (groupIterator.hasNext()) {
                        Integer newID = new Integer(groups.size());
                        groups.add(states);
                        Iterator newStateIterator = states.iterator();
                        while (newStateIterator.hasNext()) {
                            DeterministicState state =
                                (DeterministicState)newStateIterator.next();
                            stateToGroupID.put(state, newID);
                        }
                    } else {
                        // reuse group
                        groups.set(i, states);
                    }
                }
            } else {
                // A group of one state cannot split, but it still counts for detecting a full
                // quiet cycle.
                if (i == lastModifiedIndex) {
                    break;
                }
            }
        }

        // All new states are created before any wiring, since transitions may point at groups with
        // higher indices.
        DeterministicState[] result =
            new DeterministicState[groups.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new DeterministicState();
        }
        for (int i = 0; i < result.length; ++i) {
            List group = (List)groups.get(i);

            DeterministicState hot = result[i];
            // The first state of a group stands for all of it; equal keys guarantee every member
            // has links on the same symbols with the same labels into the same groups.
            DeterministicState old =
                (DeterministicState)group.get(0);
            hot.tag = old.tag;
            hot.isFinal = old.isFinal;

            // The link map is shared with the representative by reference, so link hints come from
            // that state.
            hot.symbolToLink = old.symbolToLink;
            Iterator linkIterator = old.symbolToState.entrySet().iterator();
            while (linkIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)linkIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                DeterministicState nextState =
                    (DeterministicState)entry.getValue();
                Integer nextGroupID =
                    (Integer)stateToGroupID.get(nextState);
                DeterministicState hotNext = result[nextGroupID.intValue()];
                hot.symbolToState.put(symbol, hotNext);
            }
        }

        // Each symbol is mapped to the new state of its initial state's group, keeping the input
        // map's order.
        Map resultMap = new LinkedHashMap();
        Iterator entryIterator = symbolToInitialState.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            Symbol symbol = (Symbol)entry.getKey();
            DeterministicState state =
                (DeterministicState)entry.getValue();
            Integer groupID = (Integer)stateToGroupID.get(state);
            resultMap.put(symbol, result[groupID.intValue()]);
        }

        return resultMap;
    }

    /**
     * Reverses the transitions: for each target state, a MultiMap from each predecessor to the
     * links leading into it. States with no incoming links get no entry.
     */
    private Map stateToMapPreviousStateToLinks(Set allStates) {
        Map result = new LinkedHashMap();
        Iterator stateIterator = allStates.iterator();
        while (stateIterator.hasNext()) {
            DeterministicState state =
                (DeterministicState)stateIterator.next();
            Iterator linkIterator = state.symbolToLink.values().iterator();
            while (linkIterator.hasNext()) {
                Link link = (Link)linkIterator.next();
                DeterministicState nextState =
                    (DeterministicState)state.symbolToState.get(link.symbol);
                MultiMap map = (MultiMap)result.get(nextState);
                if (map == null) {
                    map = new MultiMap();
                    result.put(nextState, map);
                }
                map.add(state, link);
            }
        }
        return result;
    }

    /**
     * Makes every automaton state reachable by at most one link. A state S with two or more
     * incoming links is split: each incoming link is redirected to a fresh state N that copies S's
     * tag and final flag, and if S has outgoing links, N gets one link on a new anonymous
     * nonterminal into a fresh final state. S then loses its tag and final flag and serves as that
     * nonterminal's initial state. Returns the old map plus any new anonymous rules.
     */
    private Map buildCFG(Map symbolToInitialState, Set allStates) {
        Map result = new LinkedHashMap(symbolToInitialState);

        Map stateToMapPreviousStateToLinks =
            stateToMapPreviousStateToLinks(allStates);

        Iterator stateEntryIterator =
            stateToMapPreviousStateToLinks.entrySet().iterator();
        while (stateEntryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)stateEntryIterator.next();
            DeterministicState state = (DeterministicState)entry.getKey();
            MultiMap map = (MultiMap)entry.getValue();

            // Incoming links are counted across all predecessors; a predecessor linking to the
            // state on two symbols counts twice.
            int count = 0;
            Iterator countIterator = map.entrySet().iterator();
            while (countIterator.hasNext()) {
                Map.Entry previousEntry = (Map.Entry)countIterator.next();
                Set links = (Set)previousEntry.getValue();
                count += links.size();
            }

            if (count > 1) {
                AnonymousNonterminal anony = new AnonymousNonterminal();

                boolean used = false;
                Iterator prevIterator = map.entrySet().iterator();
                while (prevIterator.hasNext()) {
                    Map.Entry previousEntry = (Map.Entry)prevIterator.next();
                    DeterministicState prevState = (DeterministicState)
                        previousEntry.getKey();
                    Set links = (Set)previousEntry.getValue();
                    Iterator linkIterator =
                        links.iterator();
                    while (linkIterator.hasNext()) {
                        Link link = (Link)linkIterator.next();
                        DeterministicState newState =
                            new DeterministicState();
                        // Only the transition is redirected; the predecessor's link entry is left
                        // as it was, so the symbol's labels stay on the predecessor.
                        prevState.symbolToState.put(link.symbol, newState);
                        newState.tag = state.tag;
                        if (state.isFinal) {
                            newState.isFinal = true;
                        }
                        // For P -a-> S and Q -b-> S this gives P -a-> N1 and Q -b-> N2, each with
                        // an anonymous link into its own final state, so the remainder after S is
                        // parsed once as the anonymous nonterminal. When S has no outgoing links,
                        // N only copies the tag and final flag.
                        if (!state.symbolToState.isEmpty()) {
                            DeterministicState finalState =
                                new DeterministicState();
                            newState.symbolToLink.put(anony,
                                                      new Link(LABEL_INHERITOR,
                                                               anony,
                                                               link.hint));
                            newState.symbolToState.put(anony,
                                                       finalState);
                            finalState.isFinal = true;
                            used = true;
                        }
                    }
                }

                // S is now reached only as the anonymous rule's start; the copies already carry
                // the tag and final flag, and S no longer accepts at its start.
                state.tag = null;
                state.isFinal = false;

                // If no copy received an anonymous link, S is not registered as a rule.
                if (used) {
                    result.put(anony, state);
                }
            }
        }

        return result;
    }

    /**
     * Printed only at the most verbose level; reductions appear only after generateReductions has
     * filled them.
     */
    private void reportLRStates(LRHelper lrHelper) {
        if (logger.verboseLevel() < Logger.LEVEL_VERBOSEST) {
            return;
        }

        logger.verbosest(environment.processingFile,
                         "----LRStates Report----");
        Iterator it;
        it = lrHelper.symbolToInitialLRState().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            Symbol symbol = (Symbol)entry.getKey();
            LRState state = (LRState)entry.getValue();
            logger.verbosest("{0} => x{1}", symbol, state);
        }

        it = lrHelper.allLRStates().iterator();
        while (it.hasNext()) {
            LRState state =
                (LRState)it.next();
            logger.verbosest("-- {0} --", state);
            if (state.tag != null) {
                logger.verbosest("        TAG: " + state.tag);
            }
            Iterator nextStateIterator =
                state.symbolToNextState.entrySet().iterator();
            while (nextStateIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)nextStateIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                LRState s = (LRState)entry.getValue();
                logger.verbosest("        {0} ==> x{1}", symbol, s);
            }

            logger.verbosest("    -- items --");
            Iterator itemIterator = state.items.iterator();
            while (itemIterator.hasNext()) {
                Item item = (Item)itemIterator.next();
                logger.verbosest("        x{0}", item);
                if (item.core.isFinal) {
                    logger.verbosest("            FINAL STATE");
                }
                Iterator coreIterator =
                    item.core.symbolToState.entrySet().iterator();
                while (coreIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)coreIterator.next();
                    Symbol symbol = (Symbol)entry.getKey();
                    DeterministicState s = (DeterministicState)entry.getValue();
                    Link link = (Link)item.core.symbolToLink.get(symbol);
                    logger.verbosest("            {0} ==> x{1}", link, s);
                }
            }

            if (state.symbolToReductions != null) {
                logger.verbosest("    -- reductions --");
                Iterator reductionIterator =
                    state.symbolToReductions.entrySet().iterator();
                while (reductionIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)reductionIterator.next();
                    Symbol symbol = (Symbol)entry.getKey();
                    Set reductions = (Set)entry.getValue();
                    logger.verbosest("        {0} ==>", symbol);
                    Iterator reductionItemIterator = reductions.iterator();
                    while (reductionItemIterator.hasNext()) {
                        Reduction reduction =
                            (Reduction)reductionItemIterator.next();
                        logger.verbosest("            {0}", reduction);
                    }
                }
            }
        }
    }

    /**
     * Gives each LR state the tag of its kernel items' cores. If the kernels disagree, including
     * when some have no tag, an error shows an example input reaching the state and lists the
     * differing tags.
     */
    private void tagLRStates(LRHelper lrHelper, Map initialStateToSymbol) {
        Iterator stateIterator = lrHelper.allLRStates().iterator();
        while (stateIterator.hasNext()) {
            LRState s = (LRState)stateIterator.next();
            Set tags = new LinkedHashSet();

            Iterator kernelIterator = s.kernelItems.iterator();
            while (kernelIterator.hasNext()) {
                Item kernelItem = (Item)kernelIterator.next();
                tags.add(kernelItem.core.tag);
            }
            // The first tag in kernel order is taken even when there is a disagreement; it may be
            // null.
            s.tag = (Original.Token)tags.iterator().next();

            if (tags.size() > 1) {
                // The path alternates nonterminal, state, then symbol and state pairs, so the
                // first two elements are the starting nonterminal and its state, and every second
                // element after that is an input symbol. For [Expr, S0, '(', S3, Expr, S7] the
                // input printed is "( Expr".
                Iterator it = getExamplePath(s, lrHelper, initialStateToSymbol).iterator();

                Nonterminal nonterminal = (Nonterminal)it.next();
                it.next();

                // A null tag is taken out of the set and reported as "no tagging" instead.
                boolean hasNoTagging = tags.remove(null);

                StringBuffer buffer = new StringBuffer();
                while (it.hasNext()) {
                    Symbol symbol = (Symbol)it.next();
                    it.next();
                    buffer.append(symbol);
                    if (it.hasNext()) {
                        buffer.append(' ');
                    }
                }

                Original.Token hint = getHint(nonterminal);
                logger.error("{0} with the input: {1}", hint, buffer);
                logger.error(hint, "    has the different tagging:");
                if (hasNoTagging) {
                    logger.error(hint, "        no tagging");
                }
                Iterator tagIterator = tags.iterator();
                while (tagIterator.hasNext()) {
                    Original.Token tag = (Original.Token)tagIterator.next();
                    logger.error("        {0}", tag);
                }
            }
        }
    }

    private LRTable buildLRTable(LRHelper lrHelper) {
        return new GeneratedLRTable(lrHelper.symbolToInitialLRState(),
                                    lrHelper.finalState());
    }

    /**
     * Builds an example path into state by walking backwards along the breadth-first predecessor
     * tree of the LR automaton. The result alternates [nonterminal, state, symbol, state, ...,
     * state]; the first nonterminal is either the parsable symbol of an initial LR state or a type
     * or alias whose rule begins in a state on the path. focusedKernelItems holds the items of the
     * current state that the path must explain.
     */
    private static List getExamplePath(LRState state,
                                       LRHelper lrHelper,
                                       Map initialStateToSymbol) {
        LinkedList result = new LinkedList();

        Map stateToAscendedStateAndSymbol =
            lrHelper.stateToAscendedStateAndSymbol();

        LRState focusedState = state;
        Set focusedKernelItems = focusedState.kernelItems;
        Symbol symbol;
        for (boolean beamed = false; ; ) {
            result.addFirst(focusedState);

            // Reaching an initial LR state ends the walk; its parsable symbol becomes the path's
            // first element after the loop.
            symbol = (Symbol)lrHelper.initialLRStateToSymbol().
                get(focusedState);
            if (symbol != null) {
                break;
            }

            // Every reachable non-initial state has a recorded predecessor and the symbol shifted
            // from it.
            Object[] ascendedStateAndSymbol =
                (Object[])stateToAscendedStateAndSymbol.get(focusedState);
            assert(ascendedStateAndSymbol != null);
            LRState ascendedState = (LRState)ascendedStateAndSymbol[0];
            Symbol ascendedSymbol = (Symbol)ascendedStateAndSymbol[1];
            result.addFirst(ascendedSymbol);

            // Keeps only the items of the parent state whose shift on ascendedSymbol leads to one
            // of the items being traced.
            Set ascendedItems = new LinkedHashSet();
            Iterator focusedIterator = focusedKernelItems.iterator();
            while (focusedIterator.hasNext()) {
                Item item = (Item)focusedIterator.next();
                Iterator previousIterator =
                    lrHelper.getPreviousItems(item).iterator();
                while (previousIterator.hasNext()) {
                    Item previousItem = (Item)previousIterator.next();
                    if (!previousItem.owner.equals(ascendedState)) {
                        continue;
                    }
                    if (item.equals(previousItem.symbolToNextItem.get(ascendedSymbol))) {
                        ascendedItems.add(previousItem);
                    }
                }
            }
            assert(!ascendedItems.isEmpty());
            // The trace is narrowed while it holds a single item. beamed is set again below, once
            // the generator kernels are added.
            if (ascendedItems.size() == 1) {
                beamed = true;
            }

            // Once the trace is narrowed, the walk may stop at the nearest state where a traced
            // item starts a named type or alias rule, naming that rule instead of the parsable
            // one. Anonymous rule starts are passed over.
            if (beamed) {
                Iterator ascendedIterator = ascendedItems.iterator();
                while (ascendedIterator.hasNext()) {
                    Item item = (Item)ascendedIterator.next();
                    Symbol s = (Symbol)initialStateToSymbol.get(item.core);
                    if (s instanceof TypeNonterminal ||
                        s instanceof AliasNonterminal) {
                        result.addFirst(ascendedState);
                        result.addFirst(s);
                        return result;
                    }
                }
            }

            // Each traced item also brings in the kernels whose closure produced it, so the trace
            // can move back one more state; iterating a copy allows adding to the live set.
            Iterator copyIterator =
                (new ArrayList(ascendedItems)).iterator();
            while (copyIterator.hasNext()) {
                Item item = (Item)copyIterator.next();
                Set tmp = lrHelper.getGeneratorKernels(item);
                if (tmp != null) {
                    ascendedItems.addAll(tmp);
                }
            }

            // Only kernel items of the predecessor can be explained by its own predecessor, so
            // closure items are dropped here.
            ascendedItems.retainAll(ascendedState.kernelItems);
            assert(!ascendedItems.isEmpty());

            // A trace that widens again is no longer narrowed, so the path keeps going back to
            // where the rules of all traced items start. The conflict report pops those symbols.
            beamed = (ascendedItems.size() == 1);

            focusedState = ascendedState;
            focusedKernelItems = ascendedItems;
        }
        result.addFirst(symbol);
        return result;
    }

    /**
     * Set at the start of generate and read by the linking, hint and conversion helpers.
     */
    private Parser.Root root;
    private DeterministicFiniteAutomaton dfa;

    /**
     * Maps each nonterminal built by getNonterminal to its definition's identifier token, for
     * reports.
     */
    private Map nonterminalToHint = new LinkedHashMap();

    // special labels
    //
    private static final Set LABEL_INHERITOR =
        Collections.singleton("$label");

    /**
     * Node of the nondeterministic automaton built by link: labeled transitions to sets of states,
     * epsilon moves, and an optional tag.
     */
    private static class NondeterministicState {
        public MultiMap linkToStates = new MultiMap();

        public void link(Link link, NondeterministicState state) {
            linkToStates.add(link, state);
        }

        public Set epsilonMoveStates = new LinkedHashSet();

        public void epsilonLink(NondeterministicState state) {
            epsilonMoveStates.add(state);
        }

        public Original.Token tag;
    }

    /**
     * A transition label: the symbol, the labels attached to it and the source token used as hint
     * in messages.
     */
    private static class Link {
        public Set labels;
        public Symbol symbol;
        public Original.Token hint;

        public Link(Set labels, Symbol symbol, Original.Token hint) {
            this.labels = labels;
            this.symbol = symbol;
            this.hint = hint;
        }

        /**
         * Equality and hash use all three fields, none of which may be null; links that differ
         * only in hint are distinct keys in an NFA state's transition map.
         */
        public int hashCode() {
            return labels.hashCode() ^ symbol.hashCode() ^ hint.hashCode();
        }

        public boolean equals(Object rhs) {
            if (rhs == null) {
                return false;
            } else if (rhs instanceof Link) {
                return equals((Link)rhs);
            }
            return false;
        }

        public boolean equals(Link rhs) {
            return (this.labels.equals(rhs.labels) &&
                    this.symbol.equals(rhs.symbol) &&
                    this.hint.equals(rhs.hint));
        }

        public String toString() {
            StringBuffer result = new StringBuffer();
            Iterator labelIterator = labels.iterator();
            while (labelIterator.hasNext()) {
                String label = (String)labelIterator.next();
                result.append(label);
                result.append(':');
            }
            result.append(symbol);
            return result.toString();
        }
    }

    /**
     * Subset construction for one rule's NFA; its memo maps a set of NFA states to the
     * deterministic state built for it, so each set yields one state.
     */
    private class DeterministicConverter {
        private Map substatesToState;

        public DeterministicConverter() {
            substatesToState = new LinkedHashMap();
        }

        private DeterministicState createDeterministicState
            (Set substates,
             NondeterministicState finalState) {
            // The new state is put in the memo before bind recurses, so a loop back to the same
            // NFA state set finds it instead of recursing forever.
            DeterministicState result =
                (DeterministicState)substatesToState.get(substates);
            if (result == null) {
                result = new DeterministicState();
                substatesToState.put(substates, result);
                bind(substates, finalState, result);
            }
            return result;
        }

        /**
         * Fills target from the epsilon closure of substates: tag, final flag, one link per
         * symbol, and transitions to the states built for the target sets.
         */
        private void bind(Set substates,
                          NondeterministicState finalState,
                          DeterministicState target)
        {
            Set closure = getEpsilonClosure(substates);

            // Tags come from substates themselves, not their closure, since a tag state is entered
            // directly by the tagged token's transition. One distinct value, possibly null,
            // becomes the tag; a tag mixed with no tag, or two tags, is an error.
            Set tags = new LinkedHashSet();
            Iterator substateIterator = substates.iterator();
            while (substateIterator.hasNext()) {
                NondeterministicState s = (NondeterministicState)
                    substateIterator.next();
                tags.add(s.tag);
            }
            if (!tags.isEmpty()) {
                if (tags.size() == 1) {
                    target.tag = (Original.Token)tags.iterator().next();
                } else {
                    boolean first = true;
                    Iterator tagIterator = tags.iterator();
                    while (tagIterator.hasNext()) {
                        Original.Token tag =
                            (Original.Token)tagIterator.next();
                        if (tag != null) {
                            if (first) {
                                logger.error(tag,
                                             "An unified state has different tag(s):");
                                first = false;
                            }
                            logger.error("        {0}", tag);
                        }
                    }
                }
            }
            target.isFinal = closure.contains(finalState);

            MultiMap symbolToLinks = new MultiMap();
            MultiMap symbolToSubstates = new MultiMap();
            Iterator closureIterator = closure.iterator();
            while (closureIterator.hasNext()) {
                NondeterministicState substate = (NondeterministicState)
                    closureIterator.next();
                Iterator linkEntryIterator =
                    substate.linkToStates.entrySet().iterator();
                while (linkEntryIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)linkEntryIterator.next();
                    Link link = (Link)entry.getKey();
                    Set states = (Set)entry.getValue();
                    symbolToLinks.add(link.symbol, link);
                    symbolToSubstates.addAll(link.symbol, states);
                }
            }

            Iterator symbolEntryIterator =
                symbolToLinks.entrySet().iterator();
            while (symbolEntryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)symbolEntryIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                Set links = (Set)entry.getValue();
                // All links on one symbol must carry the same label set; otherwise every one is
                // reported and no link is stored for that symbol. When they agree, the first link
                // is kept as the representative.
                Set labelKinds = new LinkedHashSet();
                Iterator linkIterator = links.iterator();
                while (linkIterator.hasNext()) {
                    Link link = (Link)linkIterator.next();
                    labelKinds.add(link.labels);
                }
                if (labelKinds.size() == 1) {
                    target.symbolToLink.put(symbol,
                                            (Link)links.iterator().next());
                } else {
                    boolean first = true;
                    linkIterator = links.iterator();
                    while (linkIterator.hasNext()) {
                        Link link = (Link)linkIterator.next();
                        if (first) {
                            logger.error(link.hint,
                                         "An unified symbol has different labeling:");
                            first = false;
                        }
                        logger.error(link.hint, "        {0}", link);
                    }
                }
            }

            // For each symbol the union of reachable NFA states becomes one deterministic state,
            // created or reused through the memo.
            Iterator substateEntryIterator =
                symbolToSubstates.entrySet().iterator();
            while (substateEntryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)substateEntryIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                Set set = (Set)entry.getValue();
                DeterministicState newState =
                    createDeterministicState(set, finalState);
                target.symbolToState.put(symbol, newState);
            }
        }

        private Set getEpsilonClosure(Set states) {
            Set result = new LinkedHashSet();
            getEpsilonClosure(result, states);
            return result;
        }

        /**
         * Depth-first closure over epsilon moves; the add result stops revisits, so epsilon cycles
         * such as star loops end.
         */
        private void getEpsilonClosure(Set result, Set states) {
            Iterator stateIterator = states.iterator();
            while (stateIterator.hasNext()) {
                NondeterministicState state = (NondeterministicState)
                    stateIterator.next();
                if (result.add(state)) {
                    getEpsilonClosure(result, state.epsilonMoveStates);
                }
            }
        }
    }

    /**
     * State of a rule automaton and later the core of LR items: tag, whether the rule may end
     * here, the link per symbol, and the next state per symbol. The two maps are read together by
     * symbol.
     */
    private static class DeterministicState {
        public Original.Token tag;

        public boolean isFinal =
            false;

        public Map symbolToLink =
            new LinkedHashMap();

        public Map symbolToState =
            new LinkedHashMap();

        /**
         * The counter is class-wide, so id numbers keep rising across rules and calls; they serve
         * only in toString for reports.
         */
        private static int numberOfInstance = 0;
        public final int idNumber = numberOfInstance++;

        public String toString() {
            return "State" + idNumber;
        }
    }

    /**
     * Computes which rule states can finish without further input and the FIRST terminals of each
     * state, then spreads lookaheads over LR items.
     */
    private class LookaheadDeliverer {
        private Map symbolToInitialState;
        private Set allStates;
        private Set emptyAcceptable;
        private MultiMap stateToFirstSet;

        public LookaheadDeliverer(Map symbolToInitialState,
                                  Set allStates) {
            this.symbolToInitialState = symbolToInitialState;
            this.allStates = allStates;
            buildEmptyAcceptableSet();
            buildFirstSet();
        }

        /**
         * Least solution of nullability: a state is nullable when it is final, or when some
         * nonterminal link has both the nonterminal's initial state and the link's target
         * nullable.
         */
        private void buildEmptyAcceptableSet() {
            emptyAcceptable = new HashSet();

            Set unfixed = new LinkedHashSet(allStates);
            for (boolean modified = true;
                 !unfixed.isEmpty() && modified; ) {
                modified = false;

                Iterator outer = unfixed.iterator();
                while (outer.hasNext()) {
                    DeterministicState state =
                        (DeterministicState)outer.next();
                    // check is 1 once the state is known nullable, 0 while it depends on a still
                    // unfixed state, and -1 when no nonterminal link can help. A non-final state
                    // with link X to a final state, where X's initial state is final, gets 1.
                    int check = -1;
                    if (!state.isFinal) {
                        Iterator inner =
                            state.symbolToState.entrySet().iterator();
                        while (inner.hasNext()) {
                            Map.Entry entry = (Map.Entry)inner.next();
                            Symbol symbol = (Symbol)entry.getKey();
                            if (symbol instanceof Nonterminal) {
                                DeterministicState nextState =
                                    (DeterministicState)entry.getValue();
                                DeterministicState s = (DeterministicState)
                                    symbolToInitialState.get(symbol);
                                if (!unfixed.contains(nextState) &&
                                    !unfixed.contains(s)) {
                                    if (emptyAcceptable.contains(nextState) &&
                                        emptyAcceptable.contains(s)) {
                                        check = 1;
                                        break;
                                    }
                                } else {
                                    check = 0;
                                }
                            }
                        }
                    } else {
                        check = 1;
                    }

                    // Decided states leave unfixed; states still undecided when a pass changes
                    // nothing stay out of emptyAcceptable, so a rule whose only way forward is
                    // itself counts as not nullable.
                    if (check != 0) {
                        outer.remove();
                        modified = true;
                        if (check == 1) {
                            emptyAcceptable.add(state);
                        }
                    }
                }
            }
        }

        public boolean isEmptyAcceptable(DeterministicState state) {
            return emptyAcceptable.contains(state);
        }

        public boolean isEmptyAcceptable(Nonterminal symbol) {
            DeterministicState state = (DeterministicState)
                symbolToInitialState.get(symbol);
            return isEmptyAcceptable(state);
        }

        /**
         * Terminals are never nullable; any other symbol is answered through its nonterminal's
         * initial state.
         */
        public boolean isEmptyAcceptable(Symbol symbol) {
            if (symbol instanceof Terminal) {
                return false;
            } else {
                return isEmptyAcceptable((Nonterminal)symbol);
            }
        }

        /**
         * FIRST of a state collects the terminals on its links, the FIRST of each linked
         * nonterminal's initial state and, when that nonterminal is nullable, the FIRST of the
         * link's target. For a state with c to U and X to T, where X is nullable with FIRST {a}
         * and FIRST(T) is {b}, the result is {c, a, b}.
         */
        private void buildFirstSet() {
            stateToFirstSet = new MultiMap();
            Iterator stateIterator = allStates.iterator();
            while (stateIterator.hasNext()) {
                DeterministicState state =
                    (DeterministicState)stateIterator.next();
                stateToFirstSet.put(state, new LinkedHashSet());
            }

            Set unfixed = new LinkedHashSet(allStates);
            for (boolean modified = true;
                 !unfixed.isEmpty() && modified; ) {
                modified = false;

                Iterator outer = unfixed.iterator();
                while (outer.hasNext()) {
                    DeterministicState state =
                        (DeterministicState)outer.next();
                    Set first = stateToFirstSet.getValueSet(state);
                    // A state is settled once none of the states it reads from is still unfixed;
                    // passes repeat while any set grows or any state settles, so cyclic
                    // dependencies end when nothing grows.
                    boolean fixed = true;
                    Iterator inner = state.symbolToState.entrySet().iterator();
                    for (;;) {
                        if (!inner.hasNext()) {
                            if (fixed) {
                                outer.remove();
                                modified = true;
                            }
                            break;
                        }

                        Map.Entry entry = (Map.Entry)inner.next();
                        Symbol s = (Symbol)entry.getKey();
                        if (s instanceof Terminal) {
                            modified |= first.add(s);
                        } else {
                            DeterministicState ds = (DeterministicState)
                                symbolToInitialState.get(s);
                            modified |= first.addAll
                                (stateToFirstSet.getValueSet(ds));
                            if (unfixed.contains(ds)) {
                                fixed = false;
                            }
                            if (isEmptyAcceptable(ds)) {
                                ds = (DeterministicState)entry.getValue();
                                modified |= first.addAll
                                    (stateToFirstSet.getValueSet(ds));
                                if (unfixed.contains(ds)) {
                                    fixed = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        public Set first(DeterministicState state) {
            return stateToFirstSet.getValueSet(state);
        }

        /**
         * LALR lookahead propagation. Each item gets an empty set, then a walk from the initial
         * kernels records jobs carrying spontaneous lookaheads and dependencies along which
         * lookaheads flow; the jobs are then spread along the dependencies.
         */
        public void deliverLookahead(LRHelper lrHelper) {
            Iterator stateIterator = lrHelper.allLRStates().iterator();
            while (stateIterator.hasNext()) {
                LRState state = (LRState)stateIterator.next();
                Iterator itemIterator = state.items.iterator();
                while (itemIterator.hasNext()) {
                    Item item = (Item)itemIterator.next();
                    assert(item.lookaheads == null);
                    item.lookaheads = new LinkedHashSet();
                }
            }

            LinkedList jobs = new LinkedList();
            MultiMap itemToLookaheadDependencies = new MultiMap();

            LinkedList undone = new LinkedList();
            Iterator initialIterator =
                lrHelper.symbolToInitialLRState().values().iterator();
            while (initialIterator.hasNext()) {
                LRState state = (LRState)initialIterator.next();
                undone.addAll(state.kernelItems);
            }
            Set done = new HashSet();
            while (!undone.isEmpty()) {
                Item item = (Item)undone.removeFirst();
                if (done.add(item)) {
                    Iterator nextIterator =
                        item.symbolToNextItem.entrySet().iterator();
                    while (nextIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)nextIterator.next();
                        Symbol symbol = (Symbol)entry.getKey();
                        Item nextItem = (Item)entry.getValue();
                        // After a shift the item on the other side continues the same rule, so it
                        // inherits this item's lookaheads.
                        itemToLookaheadDependencies.add(item, nextItem);
                        undone.add(nextItem);
                        // Before a nonterminal X, X's start item in the same LR state gets FIRST
                        // of what follows X. If that remainder is nullable, the current item's own
                        // lookaheads also apply to X's item. For the augmented rule this delivers
                        // EOF to the parsable rule.
                        if (symbol instanceof Nonterminal) {
                            DeterministicState core = (DeterministicState)
                                symbolToInitialState.get(symbol);
                            Item deliveredItem = (Item)item.owner.coreToItem.get(core);
                            jobs.add(new Object[] { deliveredItem,
                                                    first(nextItem.core) });
                            undone.add(deliveredItem);
                            if (isEmptyAcceptable(nextItem.core)) {
                                itemToLookaheadDependencies.add(item, deliveredItem);
                            }
                        }
                    }
                }
            }

            // Jobs run only after the whole dependency graph is recorded, so each propagation
            // reaches all dependents.
            Iterator jobIterator = jobs.iterator();
            while (jobIterator.hasNext()) {
                Object[] job = (Object[])jobIterator.next();
                Item item = (Item)job[0];
                Set lookaheads = (Set)job[1];
                deliverLookahead(itemToLookaheadDependencies,
                                 item,
                                 lookaheads);
            }
        }

        private void deliverLookahead(MultiMap itemToLookaheadDependencies,
                                      Item item,
                                      Set lookaheads) {
            // Propagation continues only when the set grew, which bounds the work and ends cycles
            // in the dependency graph.
            if (item.lookaheads.addAll(lookaheads)) {
                Set dependencies = itemToLookaheadDependencies.
                    getValueSet(item);
                if (dependencies != null) {
                    Iterator dependencyIterator = dependencies.iterator();
                    while (dependencyIterator.hasNext()) {
                        Item dependency = (Item)dependencyIterator.next();
                        deliverLookahead(itemToLookaheadDependencies,
                                         dependency,
                                         lookaheads);
                    }
                }
            }
        }

    }

    /**
     * An LR item: an automaton state of some rule placed in an LR state. Kernel items come from
     * shifts or the augmented start, others are rule starts added by closure. symbolToNextItem
     * points at the item in the goto state, deliveredItems are the rule starts this item
     * introduced, and lookaheads stays null until deliverLookahead.
     */
    private static class Item {
        public final LRState owner;
        public final DeterministicState core;
        public final boolean kernel;
        public Set lookaheads = null;
        public Map symbolToNextItem = new LinkedHashMap();
        public Set deliveredItems = new LinkedHashSet();

        public Item(LRState owner, DeterministicState core, boolean kernel) {
            this.owner = owner;
            this.core = core;
            this.kernel = kernel;
        }

        public String toString() {
            String k = kernel ? " (kernel)" : "";
            String f = core.isFinal ? " (FINAL)" : "";
            return core + f + " ; " + lookaheads + k;
        }
    }

    /**
     * Builds LR states as sets of automaton states merged by their kernel cores, which together
     * with propagated lookaheads gives LALR(1) states.
     */
    private class LRStateBuilder {
        private Map symbolToInitialState;
        public LRStateBuilder(Map symbolToInitialState) {
            this.symbolToInitialState = symbolToInitialState;
        }

        private Map kernelCoresToLRState = new HashMap();

        /**
         * Returns the LR state for a set of kernel cores, building it and, recursively, every
         * state reachable from it if it does not yet exist. Sets with equal members give the same
         * state.
         */
        private LRState createLRState(Set kernelCores) {
            LRState result =
                (LRState)kernelCoresToLRState.get(kernelCores);
            if (result != null) {
                return result;
            }
            result = new LRState();

            // The state and its kernel items are registered before any recursion, so a cycle that
            // reaches this kernel set again gets this state and already finds its kernel items in
            // coreToItem.
            kernelCoresToLRState.put(kernelCores, result);

            Iterator coreIterator = kernelCores.iterator();
            while (coreIterator.hasNext()) {
                DeterministicState kernelCore =
                    (DeterministicState)coreIterator.next();
                Item kernel = new Item(result, kernelCore, true);
                result.kernelItems.add(kernel);
                result.coreToItem.put(kernelCore, kernel);
            }

            MultiMap symbolToNextKernelCores = new MultiMap();

            // Closure: each item's nonterminal links add that nonterminal's initial state as a
            // non-kernel item, and items are processed until none is new. Meanwhile the targets of
            // all links are grouped by symbol into the next kernel sets.
            LinkedList undone = new LinkedList(result.kernelItems);
            while (!undone.isEmpty()) {
                Item item = (Item)undone.removeFirst();
                result.items.add(item);

                if (item.core.isFinal) {
                    result.containsFinal = true;
                }

                Iterator symbolIterator =
                    item.core.symbolToState.entrySet().iterator();
                while (symbolIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)symbolIterator.next();
                    Symbol symbol = (Symbol)entry.getKey();
                    DeterministicState nextKernelCore = (DeterministicState)
                        entry.getValue();
                    Link link = (Link)item.core.symbolToLink.get(symbol);
                    symbolToNextKernelCores.add(symbol, nextKernelCore);
                    if (symbol instanceof Nonterminal) {
                        DeterministicState core = (DeterministicState)
                            symbolToInitialState.get(symbol);
                        // An existing item for the core, kernel or not, is reused, so each core
                        // appears once per LR state.
                        Item deliveredItem = (Item)result.coreToItem.get(core);
                        if (deliveredItem == null) {
                            deliveredItem = new Item(result, core, false);
                            result.coreToItem.put(core, deliveredItem);
                            undone.add(deliveredItem);
                        }
                        item.deliveredItems.add(deliveredItem);
                    }
                }
            }

            Iterator nextKernelIterator =
                symbolToNextKernelCores.entrySet().iterator();
            while (nextKernelIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)nextKernelIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                Set nextKernelCores = (Set)entry.getValue();
                // The goto on each symbol leads to the state for the union of the targets; items
                // with a to P and a to Q lead to the state with kernel {P, Q}.
                LRState nextState = createLRState(nextKernelCores);
                result.symbolToNextState.put(symbol, nextState);

                // Each item moving on the symbol is linked to the item for its own target in the
                // goto state, where that target is always a kernel core.
                Iterator itemIterator = result.items.iterator();
                while (itemIterator.hasNext()) {
                    Item item = (Item)itemIterator.next();
                    DeterministicState nextCore = (DeterministicState)
                        item.core.symbolToState.get(symbol);
                    if (nextCore != null) {
                        Item nextItem = (Item)nextState.coreToItem.get(nextCore);
                        item.symbolToNextItem.put(symbol, nextItem);
                    }
                }
            }

            return result;
        }
    }

    /**
     * A reduction: the nonterminal produced and one label set per right-hand-side symbol, in input
     * order.
     */
    public class Reduction implements LRTable.Reduction {
        public Reduction(Nonterminal reducedSymbol, List labelSetList) {
            this.reducedSymbol = reducedSymbol;
            this.labelSetList = labelSetList;
        }

        public Nonterminal reducedSymbol() {
            return reducedSymbol;
        }

        public List labelSetList() {
            return labelSetList;
        }

        /**
         * Value equality lets the MultiMap in generateReductions hold one copy of identical
         * reductions from different items, so they do not count as a conflict.
         */
        public int hashCode() {
            return reducedSymbol.hashCode() + labelSetList.hashCode();
        }

        public final boolean equals(Object rhs) {
            if (rhs instanceof Reduction) {
                return equals((Reduction)rhs);
            } else {
                return false;
            }
        }

        public boolean equals(Reduction rhs) {
            return this.reducedSymbol.equals(rhs.reducedSymbol) &&
                this.labelSetList.equals(rhs.labelSetList);
        }

        public String toString() {
            return reducedSymbol + " : " + labelSetList;
        }

        private Nonterminal reducedSymbol;
        private List labelSetList;
    }

    /**
     * LR state exposed to the table through the LRTable.LRState methods; the builder, tagging and
     * reduction steps fill its public fields.
     */
    private static class LRState implements LRTable.LRState {
        // implements LRTable.LRState
        public Map symbolToNextState() {
            return symbolToNextState;
        }
        public Map symbolToReductions() {
            return symbolToReductions;
        }
        public Original.Token tag() {
            return tag;
        }

        public Set kernelItems = new LinkedHashSet();
        public Set items = new LinkedHashSet();
        public Map symbolToNextState = new LinkedHashMap();
        /**
         * Null until generateReductions fills it; the assert there expects it to be filled only
         * once.
         */
        public MultiMap symbolToReductions = null;
        public Map coreToItem = new LinkedHashMap();
        /**
         * Set by the builder when any item's core is final, which lets generateReductions skip
         * states with nothing to reduce.
         */
        public boolean containsFinal = false;
        public Original.Token tag;

        private static int numberOfInstance = 0;
        public final int idNumber = numberOfInstance++;

        public String toString() {
            return "LRState" + idNumber;
        }
    }

    /**
     * Access to the finished LR automaton with lazily built indexes. Each cache is computed on
     * first use and never refreshed, so no LR state may be added after that.
     */
    private class LRHelper {
        private Map symbolToInitialLRState;
        private LRState finalState;
        public LRHelper(Map symbolToInitialLRState,
                        LRState finalState) {
            this.symbolToInitialLRState = symbolToInitialLRState;
            this.finalState = finalState;
        }

        public Map symbolToInitialLRState() {
            return symbolToInitialLRState;
        }

        public LRState finalState() {
            return finalState;
        }

        private Set allLRStates = null;
        public Set allLRStates() {
            if (allLRStates == null) {
                allLRStates = new LinkedHashSet();
                allLRStates(allLRStates,
                            symbolToInitialLRState.values());
            }
            return allLRStates;
        }

        /**
         * Depth-first walk over goto transitions; the LinkedHashSet keeps discovery order and
         * stops at states already seen.
         */
        private void allLRStates(Set result, Collection states) {
            Iterator stateIterator = states.iterator();
            while (stateIterator.hasNext()) {
                LRState state = (LRState)stateIterator.next();
                if (result.add(state)) {
                    allLRStates(result, state.symbolToNextState.values());
                }
            }
        }

        private Map initialLRStateToSymbol = null;
        public Map initialLRStateToSymbol() {
            if (initialLRStateToSymbol == null) {
                initialLRStateToSymbol = new LinkedHashMap();
                Iterator entryIterator =
                    symbolToInitialLRState.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)entryIterator.next();
                    initialLRStateToSymbol.put(entry.getValue(), entry.getKey());
                }
                assert(initialLRStateToSymbol.size() ==
                       symbolToInitialLRState.size());
            }
            return initialLRStateToSymbol;
        }

        private MultiMap itemToGeneratorKernels = null;
        /**
         * For each kernel item, every item reachable through deliveredItems is mapped back to that
         * kernel, giving the kernels whose closure generated it.
         */
        public MultiMap itemToGeneratorKernels() {
            if (itemToGeneratorKernels == null) {
                itemToGeneratorKernels = new MultiMap();

                Iterator stateIterator = allLRStates().iterator();
                while (stateIterator.hasNext()) {
                    LRState state = (LRState)stateIterator.next();
                    Iterator kernelIterator = state.kernelItems.iterator();
                    while (kernelIterator.hasNext()) {
                        Item kernel = (Item)kernelIterator.next();

                        // The done set is per kernel, so an item reached from several kernels
                        // records each of them.
                        Set done = new HashSet();
                        LinkedList undone = new LinkedList();
                        undone.add(kernel);

                        while (!undone.isEmpty()) {
                            Item item = (Item)undone.removeFirst();
                            if (done.add(item)) {
                                Iterator deliveredIterator =
                                    item.deliveredItems.iterator();
                                while (deliveredIterator.hasNext()) {
                                    Item deliveredItem = (Item)deliveredIterator.next();
                                    itemToGeneratorKernels.add(deliveredItem,
                                                               kernel);
                                    undone.add(deliveredItem);
                                }
                            }
                        }
                    }
                }
            }
            return itemToGeneratorKernels;
        }

        public Set getGeneratorKernels(Item item) {
            return itemToGeneratorKernels().getValueSet(item);
        }

        private MultiMap itemToPreviousItems = null;
        /**
         * Reverse of symbolToNextItem over all items: for each item, the items that shift into it.
         */
        public MultiMap itemToPreviousItems() {
            if (itemToPreviousItems == null) {
                itemToPreviousItems = new MultiMap();
                Iterator stateIterator = allLRStates().iterator();
                while (stateIterator.hasNext()) {
                    LRState state = (LRState)stateIterator.next();
                    Iterator itemIterator = state.items.iterator();
                    while (itemIterator.hasNext()) {
                        Item item = (Item)itemIterator.next();
                        Iterator nextItemIterator =
                            item.symbolToNextItem.values().iterator();
                        while (nextItemIterator.hasNext()) {
                            Item nextItem = (Item)nextItemIterator.next();
                            itemToPreviousItems.add(nextItem, item);
                        }
                    }
                }
            }
            return itemToPreviousItems;
        }

        public Set getPreviousItems(Item item) {
            return itemToPreviousItems().getValueSet(item);
        }

        private Map stateToAscendedStateAndSymbol = null;
        /**
         * Breadth-first from the initial LR states; each other state records the first state and
         * symbol found to reach it, giving shortest predecessor paths. Initial states map to null,
         * so containsKey rather than get tells visited states apart.
         */
        public Map stateToAscendedStateAndSymbol() {
            if (stateToAscendedStateAndSymbol == null) {
                stateToAscendedStateAndSymbol = new LinkedHashMap();
                LinkedList undone = new LinkedList();
                Iterator initialIterator =
                    symbolToInitialLRState.values().iterator();
                while (initialIterator.hasNext()) {
                    LRState state = (LRState)initialIterator.next();
                    stateToAscendedStateAndSymbol.put(state, null);
                    undone.add(state);
                }
                while (!undone.isEmpty()) {
                    LRState state = (LRState)undone.removeFirst();
                    Iterator nextIterator =
                        state.symbolToNextState.entrySet().iterator();
                    while (nextIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)nextIterator.next();
                        Symbol symbol = (Symbol)entry.getKey();
                        LRState nextState = (LRState)entry.getValue();
                        if (!stateToAscendedStateAndSymbol.containsKey(nextState)) {
                            stateToAscendedStateAndSymbol.put(nextState,
                                                              new Object[] { state,
                                                                             symbol });
                            undone.add(nextState);
                        }
                    }
                }
            }
            return stateToAscendedStateAndSymbol;
        }
    }

    /**
     * Table handed to callers: an unmodifiable view of the parsable-symbol map and the final LR
     * state.
     */
    private static class GeneratedLRTable extends LRTable {
        private final Map symbolToInitialState;
        private final LRTable.LRState finalState;

        public GeneratedLRTable(Map symbolToInitialState,
                                LRTable.LRState finalState) {
            this.symbolToInitialState =
                Collections.unmodifiableMap(symbolToInitialState);
            this.finalState = finalState;
        }

        public Map symbolToInitialState() {
            return symbolToInitialState;
        }

        public LRTable.LRState finalState() {
            return finalState;
        }
    }

    /**
     * Turns final items into reductions keyed by lookahead and reports LALR(1) conflicts.
     */
    private class ReductionGenerator {
        private Map initialStateToSymbol;
        private Map stateToMapPreviousStateToLinks;

        public ReductionGenerator(Map symbolToInitialState,
                                  Map initialStateToSymbol,
                                  Set allStates) {
            this.initialStateToSymbol = initialStateToSymbol;

            stateToMapPreviousStateToLinks =
                stateToMapPreviousStateToLinks(allStates);
        }

        /**
         * A state conflicts when a lookahead is both shiftable and reducible, or selects more than
         * one distinct reduction. All reductions are kept either way; conflicts are only reported.
         */
        public void generateReductions(LRHelper lrHelper) {
            Set conflictedStates = new LinkedHashSet();

            Iterator stateIterator = lrHelper.allLRStates().iterator();
            while (stateIterator.hasNext()) {
                LRState state = (LRState)stateIterator.next();
                assert(state.symbolToReductions == null);
                state.symbolToReductions = new MultiMap();
                boolean conflicted = false;

                if (state.containsFinal) {
                    Iterator itemIterator = state.items.iterator();
                    while (itemIterator.hasNext()) {
                        Item item = (Item)itemIterator.next();
                        if (item.core.isFinal) {
                            // Each final item contributes its reduction under every one of its
                            // lookaheads.
                            Reduction reduction = getReduction(item);
                            Iterator lookaheadIterator =
                                item.lookaheads.iterator();
                            while (lookaheadIterator.hasNext()) {
                                Symbol lookahead =
                                    (Symbol)lookaheadIterator.next();
                                state.symbolToReductions.add(lookahead, reduction);
                            }
                        }
                    }

                    if (!conflicted) {
                        Set shiftableSymbol = state.symbolToNextState.keySet();

                        Iterator reductionEntryIterator =
                            state.symbolToReductions.entrySet().iterator();
                        while (reductionEntryIterator.hasNext()) {
                            Map.Entry entry =
                                (Map.Entry)reductionEntryIterator.next();
                            Symbol symbol = (Symbol)entry.getKey();
                            Set reductions = (Set)entry.getValue();
                            if (shiftableSymbol.contains(symbol) ||
                                reductions.size() > 1) {
                                conflicted = true;
                                break;
                            }
                        }
                    }
                }

                if (conflicted) {
                    conflictedStates.add(state);
                }
            }

            if (!conflictedStates.isEmpty()) {
                reportConflicts(conflictedStates, lrHelper);
            }
        }

        /**
         * Reads a rule's right-hand side backwards from its final core through the single
         * predecessor link of each state until an initial state names the nonterminal. For X: a b
         * with {l1} on a and none on b, the walk collects [{}], then [{l1}, {}], and returns X
         * with that list.
         */
        private Reduction getReduction(Item item) {
            LinkedList labelsList = new LinkedList();

            DeterministicState state =
                item.core;
            for (;;) {
                Nonterminal symbol = (Nonterminal)
                    initialStateToSymbol.get(state);
                if (symbol != null) {
                    return new Reduction(symbol, labelsList);
                }
                MultiMap map =
                    (MultiMap)stateToMapPreviousStateToLinks.get(state);
                // The predecessor map holds exactly one state and one link here, as the asserts
                // check, because buildCFG left each state at most one incoming link.
                state = (DeterministicState)map.keySet().iterator().next();
                Set links = (Set)map.values().iterator().next();
                Link link = (Link)links.iterator().next();
                labelsList.addFirst(link.labels);

                assert(map.size() == 1);
                assert(links.size() == 1);
            }
        }

        /**
         * Reported only at verbose level or above; states are visited breadth-first from the
         * initial states, so conflicts appear in order of distance from the start.
         */
        private void reportConflicts(Set conflictedStates, LRHelper lrHelper) {
            if (logger.verboseLevel() < Logger.LEVEL_VERBOSE) {
                return;
            }

            Set done = new HashSet();
            LinkedList undone =
                new LinkedList(lrHelper.symbolToInitialLRState().values());
            while (!undone.isEmpty()) {
                LRState state = (LRState)undone.removeFirst();
                if (done.add(state)) {
                    undone.addAll(state.symbolToNextState.values());

                    if (conflictedStates.contains(state)) {
                        reportConflict(state, lrHelper);
                    }
                }
            }
        }

        /**
         * Reports one conflicted state: an example input reaching it and, for each conflicting
         * lookahead, the reductions that apply and whether it could also be shifted.
         */
        private void reportConflict(LRState state, LRHelper lrHelper) {
            Set nextSymbols = new LinkedHashSet();
            Set shiftableSymbol = state.symbolToNextState.keySet();

            Iterator reductionEntryIterator =
                state.symbolToReductions.entrySet().iterator();
            while (reductionEntryIterator.hasNext()) {
                Map.Entry entry =
                    (Map.Entry)reductionEntryIterator.next();
                Symbol symbol = (Symbol)entry.getKey();
                Set reductions = (Set)entry.getValue();
                if (shiftableSymbol.contains(symbol) ||
                    reductions.size() > 1) {
                    nextSymbols.add(symbol);
                }
            }

            List path = getExamplePath(state, lrHelper,
                                       initialStateToSymbol);
            // The path is put on a stack so reductions can pop symbols off its end; the conflicted
            // state is its last element.
            TreeStack stack =
                TreeStack.pushAll(TreeStack.EMPTY_STACK, path);

            Iterator it = path.iterator();
            Nonterminal nonterminal = (Nonterminal)it.next();
            it.next();

            StringBuffer buffer = new StringBuffer();
            while (it.hasNext()) {
                Symbol symbol = (Symbol)it.next();
                it.next();
                buffer.append(symbol);
                if (it.hasNext()) {
                    buffer.append(' ');
                }
            }

            Original.Token hint = getHint(nonterminal);
            logger.verbose("LALR(1) conflict: {0} with the input:", hint);
            logger.verbose(hint, "        {0}", buffer);

            // Popping the conflicted state exposes the symbol shifted into it, which starts the
            // tail; the second pop leaves the state before that symbol on top.
            stack = TreeStack.pop(stack);
            Symbol lastSymbol = (Symbol)stack.top();
            stack = TreeStack.pop(stack);

            Iterator nextSymbolIterator = nextSymbols.iterator();
            while (nextSymbolIterator.hasNext()) {
                Symbol lookahead = (Symbol)nextSymbolIterator.next();
                logger.verbose(hint,
                               "    and the look-a-head {0}, " +
                               "where the reducible noterminals are:",
                               lookahead);
                boolean shiftReduceConflict =
                    state.symbolToNextState.containsKey(lookahead);
                reportConflictReduction(stack, state,
                                        TreeStack.push(TreeStack.EMPTY_STACK, lastSymbol),
                                        lookahead);
                if (shiftReduceConflict) {
                    logger.verbose(hint,
                                   "        and shiftable.");
                }
            }
        }

        private void reportConflictReduction(TreeStack stack,
                                             LRState state,
                                             TreeStack tail,
                                             Symbol lookahead) {
            // A look-a-head merged into the conflicted state from another path may have no
            // reduction here, on the example path. Nothing is reported for it then.
            Set reductions = state.symbolToReductions.getValueSet(lookahead);
            if (reductions == null) {
                return;
            }
            Iterator reductionIterator = reductions.iterator();
            while (reductionIterator.hasNext()) {
                Reduction reduction = (Reduction)reductionIterator.next();
                reportConflictReduction(stack,
                                        reduction,
                                        tail,
                                        lookahead);
            }
        }

        /**
         * Recovers the symbols a reduction consumes: the tail already holds the last one, and each
         * further label set pops a state and a symbol from the stack onto the tail. For a rule of
         * three symbols, two more pairs are popped.
         */
        private void reportConflictReduction(TreeStack stack,
                                             Reduction reduction,
                                             TreeStack tail,
                                             Symbol lookahead) {
            Nonterminal reducedSymbol = reduction.reducedSymbol();
            List labelSetList = reduction.labelSetList();
            for (int i = 0; i < labelSetList.size() - 1; ++i) {
                stack = TreeStack.pop(stack);
                Symbol symbol = (Symbol)stack.top();
                stack = TreeStack.pop(stack);
                tail = TreeStack.push(tail, symbol);
            }
            // Named rules are printed as their hint followed by the consumed symbols.
            if (!(reducedSymbol instanceof AnonymousNonterminal)) {
                StringBuffer buffer = new StringBuffer();
                Iterator tailIterator = tail.iterator();
                while (tailIterator.hasNext()) {
                    Symbol symbol = (Symbol)tailIterator.next();
                    buffer.append(symbol);
                    if (tailIterator.hasNext()) {
                        buffer.append(' ');
                    }
                }

                Original.Token hint = getHint(reducedSymbol);
                logger.verbose("        {0} from {1}", hint, buffer);
            } else {
                // An anonymous nonterminal is not in the grammar, so the report follows its goto
                // from the state now on top and continues with the reductions there, keeping the
                // tail so the enclosing named rule is shown with all its symbols.
                LRState state = (LRState)stack.top();
                state = (LRState)state.symbolToNextState.get(reducedSymbol);
                reportConflictReduction(stack, state, tail, lookahead);
            }
        }
    }
}
