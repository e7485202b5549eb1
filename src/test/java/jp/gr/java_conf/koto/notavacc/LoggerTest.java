/*
 * Checks Logger's printed formats, level filtering, error recording, fatal handling and bundle
 * lookup. Before each test, System.out is swapped for a byte buffer that every assertion reads,
 * and it is put back after the test.
 */
package jp.gr.java_conf.koto.notavacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {
    private PrintStream saved;
    private ByteArrayOutputStream bytes;

    @Before
    public void captureOutput() {
        saved = System.out;
        bytes = new ByteArrayOutputStream();
        // Auto-flush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(bytes, true));
    }

    @After
    public void restoreOutput() {
        // Restores the console so that later tests do not print into a stale buffer.
        System.setOut(saved);
    }

    @Test
    public void locationsAndPrefixes() {
        Logger logger = new Logger(Logger.LEVEL_VERBOSEST);
        logger.error("a.txt", 3, "x {0}", "y");
        logger.warn(new File("my file.txt"), 12, "w");
        logger.inform(new File("c:d"), "i");
        logger.verbose((File)null, "v");
        logger.verbosest("a.txt", 0, "vv");
        // The expected text shows that file names containing a space or a colon are quoted, a line
        // of 0 or no line leaves out the number, a null file leaves out the location, and {0} is
        // replaced by the argument.
        assertEquals("a.txt:3: x y\n\"my file.txt\":12: warning: w\n\"c:d\": i\n"
                     + "verbose information: v\na.txt: verboser information: vv\n",
                     bytes.toString());
    }

    @Test
    public void aLevelAboveTheLoggersIsNotPrintedButAnErrorIsStillRecorded() {
        Logger logger = new Logger(Logger.LEVEL_FATAL);
        logger.warn("w");
        assertFalse(logger.hasError());
        logger.error("e");
        assertTrue(logger.hasError());
        // Messages above LEVEL_FATAL are not printed, but error still records that an error
        // happened.
        assertEquals("", bytes.toString());

        logger = new Logger(Logger.LEVEL_VERBOSE);
        logger.verbose("v");
        logger.verbosest("vv");
        // The buffer is never reset, so "v\n" alone also proves the earlier block printed nothing,
        // and that verbosest is dropped at LEVEL_VERBOSE.
        assertEquals("v\n", bytes.toString());
    }

    @Test
    public void fatalThrowsAfterPrinting() {
        Logger logger = new Logger();
        try {
            logger.fatal("a.txt", 2, "stop {0}", "here");
            // Reached only if fatal returns normally instead of throwing.
            fail();
        } catch (Logger.FatalErrorException e) {
            assertEquals("a.txt:2: stop here\n", bytes.toString());
            assertTrue(logger.hasError());
        }
    }

    @Test
    public void aBundleKeyIsLookedUpAndAnAbsentKeyPrintedAsGiven() {
        ResourceBundle bundle = new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "greeting", "hello {0}\nbye" } };
            }
        };
        // Each message is first looked up as a bundle key: "greeting" becomes its pattern with {0}
        // filled in. A string that is not a key is formatted as given.
        Logger logger = new Logger(Logger.LEVEL_INFORMATION, bundle);
        logger.inform("greeting", "you");
        logger.inform("absent {0}", "key");
        assertEquals("hello you\nbye\nabsent key\n", bytes.toString());
    }
}
