/*
 * Test helper that runs a grammar either through Parser and LRTableGenerator in this JVM,
 * capturing what is printed, or through Main in a child JVM, capturing its output and exit status.
 * It also walks a built LRTable. Each run fills only some fields: build() sets output, table and
 * hasError, while main() sets output and exitStatus.
 */
package jp.gr.java_conf.koto.notavacc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.gr.java_conf.koto.notavacc.dfa.DeterministicFiniteAutomaton;
import jp.gr.java_conf.koto.notavacc.lrg.LRTable;
import jp.gr.java_conf.koto.notavacc.lrg.LRTableGenerator;
import jp.gr.java_conf.koto.notavacc.parser.Parser;

/**
 * Runs a grammar through the program: in this JVM as Main joins the modules, or as Main itself.
 */
final class GrammarRun {
    /** What was printed. */
    String output;
    /** The table, or null when the run ended with a fatal error. */
    LRTable table;
    boolean hasError;
    int exitStatus;

    static File write(String grammar) throws IOException {
        // A new temporary name for each call, removed when the JVM exits.
        File file = File.createTempFile("grammar", ".grammar");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(grammar.getBytes("UTF-8"));
        out.close();
        return file;
    }

    static GrammarRun build(String grammar, int level) throws IOException {
        File file = write(grammar);
        GrammarRun run = new GrammarRun();
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Redirected before the logger is made and restored in finally, so the run's printing is
        // captured and a thrown exception still puts System.out back.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Logger logger = new Logger(level);
            Environment environment = new Environment(logger);
            environment.processingFile = file;
            try {
                Parser.Root root = new Parser(environment).parse(file);
                run.table = new LRTableGenerator(environment)
                    .generate(root, new DeterministicFiniteAutomaton());
            } catch (Logger.FatalErrorException e) {
                // the table stays null
            }
            // Closed while System.out is still redirected, so anything written on close lands in
            // the buffer too.
            logger.close();
            run.hasError = logger.hasError();
        } finally {
            System.setOut(saved);
        }
        // The temporary path differs for each call, so it is replaced by FILE to keep expected
        // text fixed.
        run.output = bytes.toString("UTF-8").replace(file.getPath(), "FILE");
        return run;
    }

    /** Starts Main in a JVM of its own, with assertions on. */
    static GrammarRun main(String... args) throws IOException, InterruptedException {
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea",
            "-cp", System.getProperty("java.class.path"), Main.class.getName() }));
        command.addAll(Arrays.asList(args));
        // Merging standard error brings the usage message into output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole output is read before waitFor(), so the child cannot block on a full pipe.
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        GrammarRun run = new GrammarRun();
        run.exitStatus = process.waitFor();
        run.output = bytes.toString("UTF-8");
        return run;
    }

    /** Every state that the initial states reach. */
    static Set states(LRTable table) {
        Set result = new LinkedHashSet();
        // Breadth-first: a state already in result is not expanded again, so cycles in the
        // next-state maps end.
        LinkedList undone = new LinkedList(table.symbolToInitialState().values());
        while (!undone.isEmpty()) {
            LRTable.LRState state = (LRTable.LRState)undone.removeFirst();
            if (result.add(state)) {
                undone.addAll(state.symbolToNextState().values());
            }
        }
        return result;
    }

    /** The reductions of every state, each as its symbol and its label sets. */
    static Set reductions(LRTable table) {
        Set result = new LinkedHashSet();
        for (Object state : states(table)) {
            for (Object reductions : ((LRTable.LRState)state).symbolToReductions().values()) {
                for (Object o : (Set)reductions) {
                    LRTable.Reduction reduction = (LRTable.Reduction)o;
                    // an anonymous nonterminal's number depends on the builds before
                    String symbol = reduction.reducedSymbol().toString()
                        .replaceFirst("^\\$anonymous[0-9]+$", "\\$anonymous");
                    // As strings, equal reductions from different states or look-ahead symbols
                    // count once.
                    result.add(symbol + " " + reduction.labelSetList());
                }
            }
        }
        return result;
    }
}
