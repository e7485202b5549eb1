/*
 * Feeds grammar texts to the parser and generator through GrammarRun.build. One text uses
 * comments, $token, $abstract, $parsable, labels, a repetition, $embed, a tag, an empty
 * alternative and an alias, and the test checks the reductions it yields. The others each hold
 * mistakes and check the exact messages and that no table is built.
 */
package jp.gr.java_conf.koto.notavacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ParserTest {
    @Test
    public void everyConstructOfTheNotationReachesTheGenerator() throws Exception {
        GrammarRun run = GrammarRun.build(
            "/* two\n   lines */\n"
            + "$token n; // a reservation\n"
            + "$abstract Base;\n"
            + "$parsable S { first:n rest:( \"\\\"\" | $embed A )* \"y\"#end | }\n"
            + "A = $label:n \"x\";\n",
            Logger.LEVEL_WARNING);
        assertEquals("", run.output);
        // The empty alternative yields "S []", and the ( )* group is reduced as $anonymous,
        // including an empty reduction.
        assertEquals(new HashSet(Arrays.asList(new String[] {
            "S []", "S [[first], [$label]]", "$anonymous [[]]",
            "$anonymous [[rest], [$label]]", "$anonymous [[rest], [], [$label]]" })),
            GrammarRun.reductions(run.table));
    }

    @Test
    public void eachMistakeIsReportedAtItsLineAndStopsTheRun() throws Exception {
        // Line numbers count the newlines inside block comments and string literals. A duplicate
        // is reported at its second definition, and a wrong use at the line where the name
        // appears.
        String[][] cases = {
            { "/* a\n b */ $token n;\n// c\n$parsable S { n $foo }\n",
              "FILE:4: syntax error: unexpected $foo\n" },
            { "$parsable S { \"a\n\" }\n", "FILE:1: syntax error: unexpected \"a\n" },
            { "$parsable S { n\n", "FILE:2: syntax error: unexpected end of file\n" },
            { "$parsable S { n }\nS = \"a\";\n$token n;\n$token n;\n",
              "FILE:2: S is defined twice.\nFILE:4: n is defined twice.\n" },
            { "$parsable S { T\nU }\n$abstract T;\n",
              "FILE:1: T is an abstract type, which has no rule to use here.\n"
              + "FILE:2: U is not defined.\n" },
        };
        for (int i = 0; i < cases.length; i++) {
            GrammarRun run = GrammarRun.build(cases[i][0], Logger.LEVEL_WARNING);
            assertEquals(cases[i][1], run.output);
            // Every mistake here, including the naming errors, leaves no table.
            assertNull(run.table);
        }
    }
}
