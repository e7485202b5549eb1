/*
 * Prints diagnostics at six numbered levels, from fatal errors down to the most detailed trace
 * output, and shows a message only when its level does not exceed the verbosity fixed at
 * construction. There are six families of public methods: fatal, error, warn, inform, verbose and
 * verbosest. Each overload turns a File, a plain name or a parsed token into a source name and
 * line, packs its arguments into an array and passes everything to report. report writes one
 * formatted line to standard output. It also owns the shared state: the per-logger cache of
 * compiled MessageFormat patterns and the hasError flag. Fatal-level calls end by throwing
 * FatalErrorException after report has handled the message.
 */
package jp.gr.java_conf.koto.notavacc;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.gr.java_conf.koto.notavacc.parser.Original;

/**
 * 情報メッセージの表示を行うクラスです。
 * <p>
 * 情報の内容に応じてファミリに分類されたメソッドを呼び出すと、
 * 構築時に指定された冗長度を越える情報は表示されません。
 * <p>
 * このクラスのメソッドが表示する情報は、表記に一貫性を持たせるため、
 * それぞれ統一的に表示されます。
 * 
 */
public final class Logger {

    /**
     * 冗長度（此れを越える情報を表示しない）が fatal error を表す場合です。
     * 
     */
    public static final int LEVEL_FATAL = 0;
    /**
     * error を表す場合です。
     */
    public static final int LEVEL_ERROR = 1;
    /**
     * warning を表す場合です。
     */
    public static final int LEVEL_WARNING = 2;
    /**
     * log 情報を表す場合です。
     */
    public static final int LEVEL_INFORMATION = 3;
    /**
     * 冗長度の低い verbose 情報を表す場合です。
     */
    public static final int LEVEL_VERBOSE = 4;
    /**
     * 最も冗長な verbose 情報を表す場合です。
     */
    public static final int LEVEL_VERBOSEST = 5;

    /**
     * 冗長度 0 でロガーを構築します。
     */
    public Logger() {
        // Level 0 lets only fatal messages pass report's filter. Error, warning and more detailed
        // messages are dropped, although errors still set hasError.
        this(LEVEL_FATAL);
    }

    /**
     * Builds a logger with no resource bundle, so each fmt is used directly as the MessageFormat
     * pattern. Example: new Logger(LEVEL_WARNING) prints messages at levels 0 to 2 (fatal, error,
     * warning) and drops levels 3 to 5.
     */
    public Logger(final int verboseLevel) {
        // Delegates with a null bundle, so the three-argument constructor is the only one that
        // sets the fields and runs the prefix adjustment.
        this(verboseLevel, null);
    }
    
    /**
     * Messages whose level is at most verboseLevel are printed. bundle may be null. When it is
     * present, each fmt is first looked up in it as a key.
     */
    public Logger(final int verboseLevel, final ResourceBundle bundle) {
        // Instance field initializers, including informationTypeStrings and formatCache, run right
        // after this super() call. The prefix array therefore already exists when the body below
        // edits it.
        super();
        this.verboseLevel= verboseLevel;
        this.bundle= bundle;
        // The PrintWriter wraps System.out without auto-flush. report flushes after each message
        // and close flushes on request, which keeps output from waiting in the buffer.
        this.writer= new PrintWriter(System.out);
        // Below the most verbose level, verbose messages are the most detailed ones shown, so
        // their prefix is cleared and they print like plain information. Example: at verboseLevel
        // 4 a verbose call prints only the message, while at 5 it carries "verbose information: "
        // to set it apart from verbosest output. The array is created per instance, so this edit
        // affects only this logger.
        if (verboseLevel < LEVEL_VERBOSEST) {
            informationTypeStrings[LEVEL_VERBOSE] = "";
        }
    }

    /**
     * ストリームをフラッシュします。
     */
    public void close() {
        // Flushes without closing the writer, so System.out stays open and the logger can keep
        // printing afterwards.
        writer.flush();
    }

    /**
     * Also flushes when the object is finalized. report flushes after each line, so the only
     * output still buffered here is text from an interrupted report, such as a location printed
     * before a formatting exception.
     */
    protected void finalize() {
        close();
    }
    
    /**
     * 冗長な情報の表示レベルを返します。
     * 
     * @return 冗長な情報の表示レベルです。
     */
    public int verboseLevel() {
        // Returns the threshold fixed at construction. report prints a message only when this
        // value is at least the message's level.
        return verboseLevel;
    }
    
    /**
     * レベルごとのメッセージ接頭辞です。
     */
     private final String[] informationTypeStrings= {
            "",
            "",
            "warning: ",
            "",
            "verbose information: ",
            "verboser information: ",
        };

    /**
     * Threshold compared against each message level in report. It may be any int, including values
     * outside 0 to 5, because it is only compared and never used as an index. A negative value
     * silences even fatal messages, yet fatal calls still throw.
     */
    private final int verboseLevel;
    /**
     * Optional message catalogue that report consults when it first sees a fmt. Null means every
     * fmt is its own pattern.
     */
    private final ResourceBundle bundle;
    /**
     * The only output target. Every line that report prints goes through it.
     */
    private final PrintWriter writer;
    /**
     * report sets this for every error or fatal call, even when the message itself is filtered
     * out. Nothing ever resets it to false, so it records whether any error occurred during the
     * logger's lifetime.
     */
    private boolean hasError= false;

    /**
     * エラーがあった場合にはtrueを返します。
     * @return エラーがあった場合はtrue
     */
    public boolean hasError() {
        return hasError;
    }
    
    /**
     * Platform line separator, falling back to "\n" when the property is absent. report puts it in
     * place of each '\n' inside a pattern, so multi-line messages use the platform's line endings.
     */
    private String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Maps each fmt, exactly as the caller passed it, to its compiled MessageFormat. Entries are
     * added on first printed use and never removed, so the map grows with the number of distinct
     * fmt strings printed. Messages filtered out by level never reach the cache.
     */
    private Map formatCache= new HashMap();

    /**
     * Central output routine behind every public overload. A level that passes the filter must lie
     * in 0 to 5, because it indexes informationTypeStrings. A null sourceName or a line of 0 or
     * less leaves that part of the location out. Example: report(LEVEL_WARNING, "Foo.java", 12,
     * "unused {0}", new Object[] {"x"}) on a logger at level 3 prints Foo.java:12: warning: unused
     * x.
     */
    public void report(final int level,
            String sourceName, int line,
            final String fmt,
            final Object[] params) {
        // When the level is above the threshold, printing is skipped. The hasError and fatal steps
        // after this block still run, so a filtered error still counts and a fatal call still
        // throws.
        if (verboseLevel >= level) {
            // Records whether any part of the location was written, so the separating space is
            // added only after a location.
            boolean printed = false;
            if (sourceName != null) {
                if (sourceName.indexOf(':') < 0
                        && sourceName.indexOf(' ') < 0) {
                    writer.print(sourceName);
                } else {
                    writer.print(new StringBuffer()
                            .append('"')
                            .append(sourceName)
                            .append('"').toString());
                }
                // The colon follows the name whether or not a line number comes next. A name
                // without a line prints as A.java: followed by the space and the message.
                writer.print(":");
                printed = true;
            }
            // Only positive line numbers are printed. The -1 passed by overloads without a line,
            // like 0, leaves the line out. A line with no source name prints as 12: followed by a
            // space.
            if (line > 0) {
                writer.print(line);
                writer.print(":");
                printed = true;
            }
            // The single space separates the location from the prefix or message. With neither
            // name nor line, the message starts at the beginning of the output line.
            if (printed) {
                writer.print(' ');
            }
            // Level prefix: "warning: " for warnings, "verbose information: " and "verboser
            // information: " for the two verbose levels, and nothing for fatal, error and
            // information. The constructor clears the verbose entry below level 5.
            writer.print(informationTypeStrings[level]);

            // The cache is keyed by fmt as the caller passed it, before any bundle lookup. Lookup,
            // newline rewriting and pattern parsing therefore happen once per distinct fmt.
            // Because bundle is final, a cached pattern stays valid for the life of the logger.
            MessageFormat format =
                        (MessageFormat) formatCache.get(fmt);
            // fmt must not be null. Without a bundle, message.length() would throw, and with one,
            // ResourceBundle.getString throws NullPointerException for a null key, which neither
            // catch below handles.
            if (format == null) {
                String message = fmt;
                if (bundle != null) {
                    try {
                        // If the key is missing from the bundle, or its value is not a String,
                        // message stays as fmt. An untranslated fmt therefore still prints, used
                        // literally as its own pattern.
                        message = bundle.getString(message);
                    } catch (MissingResourceException e) {
                    } catch (ClassCastException e) {
                    }
                }
                StringBuffer buffer = new StringBuffer();
                // Copies the message one character at a time, replacing each '\n' with
                // lineSeparator. Every other character, including '\r', passes through unchanged.
                // Example: "a\nb" becomes "a\r\nb" when the separator is "\r\n".
                for (int i = 0; i < message.length(); i++) {
                    char ch = message.charAt(i);
                    if (ch == '\n') {
                        buffer.append(lineSeparator);
                    } else {
                        buffer.append(ch);
                    }
                }
                // The result is parsed as a MessageFormat pattern: {n} takes params[n], and a
                // single quote starts quoted text, so an apostrophe must be written twice to
                // appear. A malformed pattern makes this constructor throw
                // IllegalArgumentException. That happens after the location and prefix are already
                // printed and before anything is cached, so the same fmt fails again on its next
                // use.
                format = new MessageFormat(buffer.toString());
                // The pattern is stored under the original fmt, not the looked-up text, so the key
                // matches what callers pass on later calls.
                formatCache.put(fmt, format);
            }
            // A placeholder whose index is beyond the end of params is printed as written; for
            // instance, {1} stays literal when only one argument is given. For the no-argument
            // overloads, EMPTY_ARRAY leaves every placeholder in fmt unexpanded.
            writer.print(format.format(params));
            // println ends the line with the platform separator. The flush makes each message
            // visible at once, because the writer does not auto-flush.
            writer.println();
            writer.flush();
       }
       // Both error (1) and fatal (0) levels set the flag, regardless of the threshold check
       // above.
       if (level <= LEVEL_ERROR) {
           this.hasError = true;
       }
       // Only LEVEL_FATAL gets here. The throw comes after any printing and flushing above, so a
       // shown fatal message is already on the output when the exception unwinds the caller.
       if (level <= LEVEL_FATAL) {
           fatal();
       }
    }

    /**
     * Throws on every call and never returns normally. Callers can use it directly to stop without
     * printing a message, and report calls it to end fatal-level reports.
     */
    public void fatal() {
        // 致命的エラーとして例外を送出する
        throw new FatalErrorException();
    }
    /**
     * Unchecked, so fatal calls need no throws clauses along the call chain. It carries only the
     * fixed text fatal error; any diagnostic goes to the writer, not into the exception.
     */
    public static class FatalErrorException extends RuntimeException {
        /**
         * The private constructor means only code in Logger can create this exception, through
         * fatal().
         */
        private FatalErrorException() {
            super("fatal error");
        }
    }

    /**
     * Shared zero-length argument array for the overloads that take no arguments. MessageFormat
     * only reads its arguments, so a single instance serves every call.
     */
    private static final Object[] EMPTY_ARRAY = {};

    /**
     * The fatal overloads differ only in how the location is given and how many arguments are
     * packed. Each passes LEVEL_FATAL to report, which prints whenever the threshold is 0 or more
     * and then throws FatalErrorException, so none of them returns normally.
     */
    public void fatal(final String fmt, final Object[] params) {
        // A null name and -1 as the line leave the location out entirely, so the output line
        // starts with the message.
        report(LEVEL_FATAL, null, -1, fmt, params);
    }
    /**
     * The printed name is whatever Main.getFileName(file) returns. No line is given, so the output
     * reads as the name, a colon, a space and the message.
     */
    public void fatal(final File file,
            final String fmt, final Object[] params) {
        report(LEVEL_FATAL, Main.getFileName(file), -1, fmt, params);
    }
    /**
     * Example: if Main.getFileName gives G.txt and line is 7, the output is G.txt:7: followed by
     * the message.
     */
    public void fatal(final File file, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_FATAL, Main.getFileName(file), line, fmt, params);
    }
    /**
     * sourceName may be null to print only the line, and line may be 0 or negative to print only
     * the name.
     */
    public void fatal(String sourceName, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_FATAL, sourceName, line, fmt, params);
    }
    /**
     * The token's location is read defensively. If getSourceName or getLine throws
     * UnsupportedOperationException, that part is simply left out. The two lookups are
     * independent, so a token with a line but no name prints as 7: followed by the message.
     */
    public void fatal(final Original.Token token,
            final String fmt, final Object[] params) {
        String sourceName = null;
        // token must not be null: calling getSourceName on null throws NullPointerException, which
        // this catch does not cover.
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_FATAL, sourceName, line, fmt, params);
    }
    /**
     * The no-argument form reuses EMPTY_ARRAY, so any {n} placeholder in fmt prints as written.
     */
    public void fatal(final String fmt) {
        report(LEVEL_FATAL, null, -1, fmt, EMPTY_ARRAY);
    }
    /**
     * Location comes from the File alone, with no arguments, so the pattern is printed after the
     * name with placeholders left as they are.
     */
    public void fatal(final File file, final String fmt) {
        report(LEVEL_FATAL, Main.getFileName(file), -1, fmt, EMPTY_ARRAY);
    }
    public void fatal(final File file, int line, final String fmt) {
        report(LEVEL_FATAL, Main.getFileName(file), line, fmt, EMPTY_ARRAY);
    }
    public void fatal(String sourceName, int line, final String fmt) {
        report(LEVEL_FATAL, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * Same defensive token reading as the array form, but with no arguments to fill placeholders.
     */
    public void fatal(final Original.Token token, final String fmt) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_FATAL, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * The single argument becomes params[0] and fills {0}. The two- to four-argument forms below
     * fill {0} up to {3} the same way.
     */
    public void fatal(final String fmt,
            final Object arg1) {
        report(LEVEL_FATAL, null, -1, fmt, new Object[] {arg1});
    }
    public void fatal(final File file, final String fmt,
            final Object arg1) {
        report(LEVEL_FATAL, Main.getFileName(file), -1, fmt, new Object[] {arg1});
    }
    public void fatal(final File file, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_FATAL, Main.getFileName(file), line, fmt, new Object[] {arg1});
    }
    public void fatal(String sourceName, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1});
    }
    public void fatal(final Original.Token token,
            final String fmt,
            final Object arg1) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1});
    }
    /**
     * Two arguments fill {0} and {1}. Any placeholder beyond {1} stays literal in the output.
     */
    public void fatal(final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_FATAL, null, -1, fmt, new Object[] {arg1, arg2});
    }
    public void fatal(final File file, final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_FATAL, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2});
    }
    public void fatal(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_FATAL, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2});
    }
    public void fatal(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void fatal(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void fatal(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_FATAL, null, -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void fatal(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_FATAL, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void fatal(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_FATAL, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void fatal(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void fatal(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    /**
     * Four arguments is the largest fixed count. More must go through the Object[] overloads,
     * which accept any length.
     */
    public void fatal(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_FATAL, null, -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void fatal(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_FATAL, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void fatal(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_FATAL, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void fatal(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void fatal(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_FATAL, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    /**
     * Passing a Token as the second argument selects this overload over fatal(String, Object),
     * because Token is the more specific type, so the location is printed as well. The token is
     * used twice: as the location and as {0}, which MessageFormat fills with the token's
     * toString().
     */
    public void fatal(final String fmt, final Original.Token token) {
        // Resolves to fatal(Token, String, Object), which reads the location from the token and
        // packs the token itself as arg1.
        fatal(token, fmt, token);
    }
    /**
     * arg2 becomes {1}, after the token at {0}. The three- and four-argument versions below shift
     * their extra arguments the same way.
     */
    public void fatal(final String fmt, final Original.Token token, final Object arg2) {
        fatal(token, fmt, token, arg2);
    }
    public void fatal(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3) {
        fatal(token, fmt, token, arg2, arg3);
    }
    /**
     * arg4 lands at {3}, the highest placeholder these delegating forms can fill.
     */
    public void fatal(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3, final Object arg4) {
        fatal(token, fmt, token, arg2, arg3, arg4);
    }
    /**
     * The error overloads mirror the fatal ones at LEVEL_ERROR. report prints them when the
     * threshold is 1 or more and sets hasError in every case. They return normally, so callers
     * keep going and can check hasError later.
     */
    public void error(final String fmt, final Object[] params) {
        report(LEVEL_ERROR, null, -1, fmt, params);
    }
    
    /**
     * The name comes from Main.getFileName(file) and no line is given, so the output has the form
     * name: message.
     */
    public void error(final File file,
            final String fmt, final Object[] params) {
        report(LEVEL_ERROR, Main.getFileName(file), -1, fmt, params);
    }
    /**
     * With a positive line, both parts are printed, separated and followed by colons, before the
     * message.
     */
    public void error(final File file, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_ERROR, Main.getFileName(file), line, fmt, params);
    }
    /**
     * Useful when the source is not a File. A name with a space or colon is printed in double
     * quotes by report.
     */
    public void error(String sourceName, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_ERROR, sourceName, line, fmt, params);
    }
    /**
     * Missing location data in the token does not prevent the error from being recorded. hasError
     * is set even if the token supplies neither name nor line.
     */
    public void error(final Original.Token token,
            final String fmt, final Object[] params) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_ERROR, sourceName, line, fmt, params);
    }
    /**
     * With no location and no arguments, the message text alone is printed, with no prefix,
     * because the error prefix is empty.
     */
    public void error(final String fmt) {
        report(LEVEL_ERROR, null, -1, fmt, EMPTY_ARRAY);
    }
    
    public void error(final File file, final String fmt) {
        report(LEVEL_ERROR, Main.getFileName(file), -1, fmt, EMPTY_ARRAY);
    }
    public void error(final File file, int line, final String fmt) {
        report(LEVEL_ERROR, Main.getFileName(file), line, fmt, EMPTY_ARRAY);
    }
    public void error(String sourceName, int line, final String fmt) {
        report(LEVEL_ERROR, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * As in the array form, UnsupportedOperationException from the token only removes that part of
     * the location.
     */
    public void error(final Original.Token token, final String fmt) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_ERROR, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * Example: error("undefined symbol {0}", "x") at threshold 1 or more prints undefined symbol x
     * with no location and sets hasError.
     */
    public void error(final String fmt,
            final Object arg1) {
        report(LEVEL_ERROR, null, -1, fmt, new Object[] {arg1});
    }
    
    public void error(final File file, final String fmt,
            final Object arg1) {
        report(LEVEL_ERROR, Main.getFileName(file), -1, fmt, new Object[] {arg1});
    }
    public void error(final File file, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_ERROR, Main.getFileName(file), line, fmt, new Object[] {arg1});
    }
    public void error(String sourceName, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1});
    }
    public void error(final Original.Token token,
            final String fmt,
            final Object arg1) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1});
    }
    /**
     * Two arguments fill {0} and {1}. An argument that is a Number is formatted by MessageFormat
     * with the default locale's number format.
     */
    public void error(final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_ERROR, null, -1, fmt, new Object[] {arg1, arg2});
    }
    
    public void error(final File file, final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_ERROR, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2});
    }
    public void error(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_ERROR, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2});
    }
    public void error(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void error(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    /**
     * Three arguments fill {0} to {2}. A pattern that repeats a placeholder prints the same
     * argument each time.
     */
    public void error(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_ERROR, null, -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    
    public void error(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_ERROR, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void error(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_ERROR, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void error(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void error(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    /**
     * The four-argument forms complete the fixed-count set. Longer lists go through the Object[]
     * overload.
     */
    public void error(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_ERROR, null, -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    
    public void error(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_ERROR, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void error(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_ERROR, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void error(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void error(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_ERROR, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    /**
     * Same double use of the token as in the fatal form: it supplies the location and fills {0}
     * with its toString().
     */
    public void error(final String fmt,
            final Original.Token token) {
        // Resolves to error(Token, String, Object), because the first argument's static type is
        // Token.
        error(token, fmt, token);
    }
    public void error(final String fmt,
            final Original.Token token,
            final Object arg2) {
        error(token, fmt, token, arg2);
    }
    /**
     * arg2 and arg3 fill {1} and {2} after the token at {0}.
     */
    public void error(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3) {
        error(token, fmt, token, arg2, arg3);
    }
    public void error(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3, final Object arg4) {
        error(token, fmt, token, arg2, arg3, arg4);
    }
    /**
     * Warnings print when the threshold is 2 or more, prefixed with "warning: ". They neither set
     * hasError nor throw.
     */
    public void warn(final String fmt, final Object[] params) {
        report(LEVEL_WARNING, null, -1, fmt, params);
    }
    
    /**
     * Example: if Main.getFileName gives a.txt, the output is a.txt: warning: followed by the
     * message.
     */
    public void warn(final File file,
            final String fmt, final Object[] params) {
        report(LEVEL_WARNING, Main.getFileName(file), -1, fmt, params);
    }
    public void warn(final File file, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_WARNING, Main.getFileName(file), line, fmt, params);
    }
    /**
     * A null name with a positive line prints only the line number before the warning prefix.
     */
    public void warn(String sourceName, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_WARNING, sourceName, line, fmt, params);
    }
    /**
     * The token's location is optional here too; without it, the line starts directly with
     * "warning: ".
     */
    public void warn(final Original.Token token,
            final String fmt, final Object[] params) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_WARNING, sourceName, line, fmt, params);
    }
    /**
     * Prints "warning: " followed by fmt, with no location and with placeholders left unexpanded.
     */
    public void warn(final String fmt) {
        report(LEVEL_WARNING, null, -1, fmt, EMPTY_ARRAY);
    }
    
    public void warn(final File file, final String fmt) {
        report(LEVEL_WARNING, Main.getFileName(file), -1, fmt, EMPTY_ARRAY);
    }
    public void warn(final File file, int line, final String fmt) {
        report(LEVEL_WARNING, Main.getFileName(file), line, fmt, EMPTY_ARRAY);
    }
    public void warn(String sourceName, int line, final String fmt) {
        report(LEVEL_WARNING, sourceName, line, fmt, EMPTY_ARRAY);
    }
    public void warn(final Original.Token token, final String fmt) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_WARNING, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * The argument fills {0}. Without a location, the output is "warning: " followed by the
     * formatted text.
     */
    public void warn(final String fmt,
            final Object arg1) {
        report(LEVEL_WARNING, null, -1, fmt, new Object[] {arg1});
    }
    
    public void warn(final File file, final String fmt,
            final Object arg1) {
        report(LEVEL_WARNING, Main.getFileName(file), -1, fmt, new Object[] {arg1});
    }
    public void warn(final File file, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_WARNING, Main.getFileName(file), line, fmt, new Object[] {arg1});
    }
    /**
     * Example: warn("g.txt", 4, "rule {0} unused", "r") at threshold 2 prints g.txt:4: warning:
     * rule r unused.
     */
    public void warn(String sourceName, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1});
    }
    public void warn(final Original.Token token,
            final String fmt,
            final Object arg1) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1});
    }
    /**
     * Two arguments fill {0} and {1}. A lone apostrophe in fmt would be treated as a quote by
     * MessageFormat and must be doubled.
     */
    public void warn(final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_WARNING, null, -1, fmt, new Object[] {arg1, arg2});
    }
    
    public void warn(final File file, final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_WARNING, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2});
    }
    public void warn(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_WARNING, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2});
    }
    public void warn(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void warn(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    /**
     * Three arguments fill {0} to {2}. A placeholder with a higher index remains literal.
     */
    public void warn(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_WARNING, null, -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    
    public void warn(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_WARNING, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void warn(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_WARNING, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void warn(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void warn(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    /**
     * The four-argument warning forms route to report exactly like the shorter ones.
     */
    public void warn(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_WARNING, null, -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    
    public void warn(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_WARNING, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void warn(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_WARNING, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void warn(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void warn(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_WARNING, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    /**
     * The token supplies the location and also fills {0}, so the warning names the token it
     * concerns.
     */
    public void warn(final String fmt,
            final Original.Token token) {
        warn(token, fmt, token);
    }
    /**
     * Resolves to warn(Token, String, Object, Object), with arg2 placed at {1}.
     */
    public void warn(final String fmt,
            final Original.Token token,
            final Object arg2) {
        warn(token, fmt, token, arg2);
    }
    public void warn(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3) {
        warn(token, fmt, token, arg2, arg3);
    }
    /**
     * arg2 to arg4 fill {1} to {3} after the token at {0}.
     */
    public void warn(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3, final Object arg4) {
        warn(token, fmt, token, arg2, arg3, arg4);
    }
    /**
     * Information messages print at threshold 3 or more with no prefix, so after any location they
     * read exactly as the formatted text. They neither set hasError nor throw.
     */
    public void inform(final String fmt, final Object[] params) {
        report(LEVEL_INFORMATION, null, -1, fmt, params);
    }
    
    /**
     * Name from Main.getFileName(file), no line, and no level prefix, so the output is the name, a
     * colon, a space and the message.
     */
    public void inform(final File file,
            final String fmt, final Object[] params) {
        report(LEVEL_INFORMATION, Main.getFileName(file), -1, fmt, params);
    }
    public void inform(final File file, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_INFORMATION, Main.getFileName(file), line, fmt, params);
    }
    /**
     * Same location rules as the other families: quoting for names with a space or colon, and the
     * line only when positive.
     */
    public void inform(String sourceName, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_INFORMATION, sourceName, line, fmt, params);
    }
    /**
     * Token location lookups that throw UnsupportedOperationException are skipped, and the message
     * still prints.
     */
    public void inform(final Original.Token token,
            final String fmt, final Object[] params) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_INFORMATION, sourceName, line, fmt, params);
    }
    /**
     * Prints fmt as its own pattern with no location. With a bundle, fmt is looked up as a key
     * first.
     */
    public void inform(final String fmt) {
        report(LEVEL_INFORMATION, null, -1, fmt, EMPTY_ARRAY);
    }
    
    public void inform(final File file, final String fmt) {
        report(LEVEL_INFORMATION, Main.getFileName(file), -1, fmt, EMPTY_ARRAY);
    }
    public void inform(final File file, int line, final String fmt) {
        report(LEVEL_INFORMATION, Main.getFileName(file), line, fmt, EMPTY_ARRAY);
    }
    public void inform(String sourceName, int line, final String fmt) {
        report(LEVEL_INFORMATION, sourceName, line, fmt, EMPTY_ARRAY);
    }
    public void inform(final Original.Token token, final String fmt) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_INFORMATION, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * Example: inform("{0} rules", Integer.valueOf(1234)) can print 1,234 rules, because
     * MessageFormat formats a Number with the default locale's number format. Passing a String
     * keeps the digits unchanged.
     */
    public void inform(final String fmt,
            final Object arg1) {
        report(LEVEL_INFORMATION, null, -1, fmt, new Object[] {arg1});
    }
    
    public void inform(final File file, final String fmt,
            final Object arg1) {
        report(LEVEL_INFORMATION, Main.getFileName(file), -1, fmt, new Object[] {arg1});
    }
    public void inform(final File file, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_INFORMATION, Main.getFileName(file), line, fmt, new Object[] {arg1});
    }
    public void inform(String sourceName, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1});
    }
    public void inform(final Original.Token token,
            final String fmt,
            final Object arg1) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1});
    }
    /**
     * Two arguments fill {0} and {1}. The output carries no prefix at this level.
     */
    public void inform(final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_INFORMATION, null, -1, fmt, new Object[] {arg1, arg2});
    }
    
    public void inform(final File file, final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_INFORMATION, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2});
    }
    public void inform(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_INFORMATION, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2});
    }
    public void inform(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void inform(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    /**
     * Three arguments fill {0} to {2}.
     */
    public void inform(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_INFORMATION, null, -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    
    public void inform(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_INFORMATION, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void inform(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_INFORMATION, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void inform(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void inform(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    /**
     * Four arguments fill {0} to {3}, the largest fixed count.
     */
    public void inform(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_INFORMATION, null, -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    
    public void inform(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_INFORMATION, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void inform(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_INFORMATION, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void inform(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void inform(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_INFORMATION, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    /**
     * The token gives both the location and the {0} argument. Resolves to inform(Token, String,
     * Object).
     */
    public void inform(final String fmt,
            final Original.Token token) {
        inform(token, fmt, token);
    }
    public void inform(final String fmt,
            final Original.Token token,
            final Object arg2) {
        inform(token, fmt, token, arg2);
    }
    /**
     * arg2 and arg3 fill {1} and {2}.
     */
    public void inform(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3) {
        inform(token, fmt, token, arg2, arg3);
    }
    public void inform(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3, final Object arg4) {
        inform(token, fmt, token, arg2, arg3, arg4);
    }
    /**
     * Verbose messages need a threshold of 4 or more. Their prefix depends on the constructor:
     * empty at threshold 4, "verbose information: " at 5 or above.
     */
    public void verbose(final String fmt, final Object[] params) {
        report(LEVEL_VERBOSE, null, -1, fmt, params);
    }
    
    /**
     * The name comes from Main.getFileName(file). The prefix, if any, follows the location and its
     * space.
     */
    public void verbose(final File file,
            final String fmt, final Object[] params) {
        report(LEVEL_VERBOSE, Main.getFileName(file), -1, fmt, params);
    }
    public void verbose(final File file, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_VERBOSE, Main.getFileName(file), line, fmt, params);
    }
    /**
     * Location rules match the other families: a null name or a non-positive line omits that part.
     */
    public void verbose(String sourceName, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_VERBOSE, sourceName, line, fmt, params);
    }
    /**
     * Token lookups that throw UnsupportedOperationException leave only the parts that succeed.
     */
    public void verbose(final Original.Token token,
            final String fmt, final Object[] params) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSE, sourceName, line, fmt, params);
    }
    /**
     * At threshold 4 this prints fmt alone. At 5 or more it is preceded by "verbose information:
     * ".
     */
    public void verbose(final String fmt) {
        report(LEVEL_VERBOSE, null, -1, fmt, EMPTY_ARRAY);
    }
    
    public void verbose(final File file, final String fmt) {
        report(LEVEL_VERBOSE, Main.getFileName(file), -1, fmt, EMPTY_ARRAY);
    }
    public void verbose(final File file, int line, final String fmt) {
        report(LEVEL_VERBOSE, Main.getFileName(file), line, fmt, EMPTY_ARRAY);
    }
    public void verbose(String sourceName, int line, final String fmt) {
        report(LEVEL_VERBOSE, sourceName, line, fmt, EMPTY_ARRAY);
    }
    public void verbose(final Original.Token token, final String fmt) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSE, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * Example: verbose("reading {0}", "a.txt") prints reading a.txt at threshold 4 and verbose
     * information: reading a.txt at threshold 5.
     */
    public void verbose(final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSE, null, -1, fmt, new Object[] {arg1});
    }
    
    public void verbose(final File file, final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSE, Main.getFileName(file), -1, fmt, new Object[] {arg1});
    }
    public void verbose(final File file, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSE, Main.getFileName(file), line, fmt, new Object[] {arg1});
    }
    public void verbose(String sourceName, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1});
    }
    public void verbose(final Original.Token token,
            final String fmt,
            final Object arg1) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1});
    }
    /**
     * Two arguments fill {0} and {1}. Filtered calls still build the argument array before report
     * drops them.
     */
    public void verbose(final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSE, null, -1, fmt, new Object[] {arg1, arg2});
    }
    
    public void verbose(final File file, final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSE, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2});
    }
    public void verbose(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSE, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2});
    }
    public void verbose(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void verbose(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    /**
     * Three arguments fill {0} to {2}.
     */
    public void verbose(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSE, null, -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    
    public void verbose(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSE, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void verbose(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSE, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void verbose(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void verbose(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    /**
     * Four arguments fill {0} to {3}. Larger lists go through the Object[] form.
     */
    public void verbose(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSE, null, -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    
    public void verbose(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSE, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void verbose(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSE, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void verbose(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void verbose(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSE, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    /**
     * The token is both the location and {0}. Resolves to verbose(Token, String, Object).
     */
    public void verbose(final String fmt,
            final Original.Token token) {
        verbose(token, fmt, token);
    }
    public void verbose(final String fmt,
            final Original.Token token,
            final Object arg2) {
        verbose(token, fmt, token, arg2);
    }
    /**
     * arg2 and arg3 follow the token at {1} and {2}.
     */
    public void verbose(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3) {
        verbose(token, fmt, token, arg2, arg3);
    }
    public void verbose(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3, final Object arg4) {
        verbose(token, fmt, token, arg2, arg3, arg4);
    }
    /**
     * Most detailed output, printed only at threshold 5 or more. It always carries "verboser
     * information: ", because the constructor never clears that entry.
     */
    public void verbosest(final String fmt, final Object[] params) {
        report(LEVEL_VERBOSEST, null, -1, fmt, params);
    }
    
    /**
     * The name comes from Main.getFileName(file), followed by the "verboser information: " prefix
     * and the message.
     */
    public void verbosest(final File file,
            final String fmt, final Object[] params) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), -1, fmt, params);
    }
    public void verbosest(final File file, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), line, fmt, params);
    }
    /**
     * A null name or a non-positive line leaves that part of the location out, as in every family.
     */
    public void verbosest(String sourceName, int line,
            final String fmt, final Object[] params) {
        report(LEVEL_VERBOSEST, sourceName, line, fmt, params);
    }
    /**
     * Token lookups that throw UnsupportedOperationException leave only the parts that succeed.
     */
    public void verbosest(final Original.Token token,
            final String fmt, final Object[] params) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSEST, sourceName, line, fmt, params);
    }
    /**
     * With no location, the line starts with "verboser information: " followed by fmt, with
     * placeholders unexpanded.
     */
    public void verbosest(final String fmt) {
        report(LEVEL_VERBOSEST, null, -1, fmt, EMPTY_ARRAY);
    }
    
    public void verbosest(final File file, final String fmt) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), -1, fmt, EMPTY_ARRAY);
    }
    public void verbosest(final File file, int line, final String fmt) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), line, fmt, EMPTY_ARRAY);
    }
    public void verbosest(String sourceName, int line, final String fmt) {
        report(LEVEL_VERBOSEST, sourceName, line, fmt, EMPTY_ARRAY);
    }
    public void verbosest(final Original.Token token, final String fmt) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSEST, sourceName, line, fmt, EMPTY_ARRAY);
    }
    /**
     * Example: verbosest("state {0}", "s") at threshold 5 prints verboser information: state s,
     * and at threshold 4 prints nothing.
     */
    public void verbosest(final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSEST, null, -1, fmt, new Object[] {arg1});
    }
    
    public void verbosest(final File file, final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), -1, fmt, new Object[] {arg1});
    }
    public void verbosest(final File file, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), line, fmt, new Object[] {arg1});
    }
    public void verbosest(String sourceName, int line,
            final String fmt,
            final Object arg1) {
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1});
    }
    public void verbosest(final Original.Token token,
            final String fmt,
            final Object arg1) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1});
    }
    /**
     * Two arguments fill {0} and {1}. Below threshold 5 the call has no visible effect, because
     * this level neither sets hasError nor throws.
     */
    public void verbosest(final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSEST, null, -1, fmt, new Object[] {arg1, arg2});
    }
    
    public void verbosest(final File file, final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2});
    }
    public void verbosest(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2});
    }
    public void verbosest(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    public void verbosest(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1, arg2});
    }
    /**
     * Three arguments fill {0} to {2}.
     */
    public void verbosest(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSEST, null, -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    
    public void verbosest(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void verbosest(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void verbosest(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    public void verbosest(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1, arg2, arg3});
    }
    /**
     * Four arguments fill {0} to {3}.
     */
    public void verbosest(final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSEST, null, -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    
    public void verbosest(final File file, final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), -1, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void verbosest(final File file, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSEST, Main.getFileName(file), line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void verbosest(String sourceName, int line,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    public void verbosest(final Original.Token token,
            final String fmt,
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4) {
        String sourceName = null;
        try {
            sourceName = token.getSourceName();
        } catch (UnsupportedOperationException x) { }
        int line = -1;
        try {
            line = token.getLine();
        } catch (UnsupportedOperationException x) { }
        report(LEVEL_VERBOSEST, sourceName, line, fmt, new Object[] {arg1, arg2, arg3, arg4});
    }
    /**
     * The token gives the location and fills {0}. Resolves to verbosest(Token, String, Object).
     */
    public void verbosest(final String fmt,
            final Original.Token token) {
        verbosest(token, fmt, token);
    }
    /**
     * arg2 becomes {1}, after the token at {0}.
     */
    public void verbosest(final String fmt,
            final Original.Token token,
            final Object arg2) {
        verbosest(token, fmt, token, arg2);
    }
    public void verbosest(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3) {
        verbosest(token, fmt, token, arg2, arg3);
    }
    /**
     * arg2 to arg4 fill {1} to {3}. Like every token-first form, this reads the location from the
     * token before calling report.
     */
    public void verbosest(final String fmt, final Original.Token token,
            final Object arg2, final Object arg3, final Object arg4) {
        verbosest(token, fmt, token, arg2, arg3, arg4);
    }
}
