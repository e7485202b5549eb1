package jp.gr.java_conf.koto.notavacc;

import java.io.File;

import jp.gr.java_conf.koto.notavacc.dfa.DeterministicFiniteAutomaton;
import jp.gr.java_conf.koto.notavacc.lrg.LRTableGenerator;
import jp.gr.java_conf.koto.notavacc.parser.Parser;

/**
 * The start of the program: reads a grammar file, checks it and builds its LR table.
 */
public final class Main {
    private static final String USAGE =
        "usage: java -jar lrtable.jar [-v LEVEL] GRAMMAR_FILE  (LEVEL 0 to 5)";

    /**
     * The name a message is located at, or null for no file.
     */
    public static String getFileName(File file) {
        return (file == null) ? null : file.getPath();
    }

    /**
     * Exits with 0 when no error was reported, 1 after an error and 2 for bad arguments.
     */
    public static void main(String[] args) {
        int level = Logger.LEVEL_WARNING;
        File file = null;
        for (int i = 0; i < args.length; i++) {
            // "-v" takes a level only when the next argument is one digit 0 to 5; otherwise "-v"
            // falls to the usage branch below.
            if (args[i].equals("-v") && i + 1 < args.length
                && args[i + 1].matches("[0-5]")) {
                level = Integer.parseInt(args[++i]);
            } else if (args[i].startsWith("-") || file != null) {
                // Any other option, or a second file name, exits with status 2.
                usage();
            } else {
                file = new File(args[i]);
            }
        }
        // usage() never returns, so past this point file is set.
        if (file == null) {
            usage();
        }

        Logger logger = new Logger(level);
        Environment environment = new Environment(logger);
        environment.processingFile = file;
        // A fatal error skips the rest of the modules, but the logger is still closed before the
        // exit status is chosen.
        boolean fatal = false;
        try {
            Parser.Root root = new Parser(environment).parse(file);
            DeterministicFiniteAutomaton dfa = new DeterministicFiniteAutomaton();
            new LRTableGenerator(environment).generate(root, dfa);
        } catch (Logger.FatalErrorException e) {
            fatal = true;
        }
        // Closed before System.exit, which ends the JVM without returning here.
        logger.close();
        System.exit((fatal || logger.hasError()) ? 1 : 0);
    }

    private static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }
}
