/*
 * Runs the command-line entry point through GrammarRun.main and checks the exit status and output:
 * 2 with the usage line for bad arguments, 0 for a good build, 1 for an unreadable file or a
 * grammar mistake.
 */
package jp.gr.java_conf.koto.notavacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainTest {
    private static final String USAGE =
        "usage: java -jar lrtable.jar [-v LEVEL] GRAMMAR_FILE  (LEVEL 0 to 5)\n";

    @Test
    public void badArgumentsPrintTheUsageAndExitTwo() throws Exception {
        // No arguments, an unknown option, a level outside 0 to 5, -v with no value, and two
        // grammar files.
        String[][] cases = {
            {}, { "-x", "a.grammar" }, { "-v", "6", "a.grammar" }, { "a.grammar", "-v" },
            { "a.grammar", "b.grammar" },
        };
        for (int i = 0; i < cases.length; i++) {
            GrammarRun run = GrammarRun.main(cases[i]);
            assertEquals(2, run.exitStatus);
            assertEquals(USAGE, run.output);
        }
    }

    @Test
    public void theExampleBuildsWithBothStatesReportsAtLevelFive() throws Exception {
        // The example path is resolved from the working directory, so the test must run from the
        // project root.
        GrammarRun run = GrammarRun.main("-v", "5", "examples/expression.grammar");
        assertEquals(run.output, 0, run.exitStatus);
        assertTrue(run.output.contains(
            "examples/expression.grammar: verboser information: ----States Report----\n"));
        assertTrue(run.output.contains(
            "examples/expression.grammar: verboser information: ----LRStates Report----\n"));
        assertTrue(run.output.contains("verboser information:     -- reductions --\n"));
        assertTrue(run.output.contains("verboser information:             Sum : [[left]]\n"));
    }

    @Test
    public void aMistakeOrAMissingFileExitsOne() throws Exception {
        GrammarRun run = GrammarRun.main("no-such.grammar");
        assertEquals(1, run.exitStatus);
        // Only the prefix is checked; the reason that follows depends on the platform.
        assertTrue(run.output, run.output.startsWith("no-such.grammar: cannot read the file: "));

        // A is never defined. At -v 0 nothing is printed, yet the recorded error still makes the
        // exit status 1.
        String file = GrammarRun.write("$parsable S { A }\n").getPath();
        run = GrammarRun.main("-v", "0", file);
        assertEquals(1, run.exitStatus);
        assertEquals("", run.output);
    }
}
