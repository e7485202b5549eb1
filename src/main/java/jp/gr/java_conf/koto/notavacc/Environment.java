package jp.gr.java_conf.koto.notavacc;

import java.io.File;

/**
 * What the modules of one run share: the logger and the file being read.
 */
public final class Environment {
    /**
     * Final and set once here; every Module copies this logger into its own field.
     */
    public final Logger logger;

    /**
     * The grammar file being read. The modules report their progress at it.
     */
    public File processingFile;

    public Environment(Logger logger) {
        this.logger = logger;
    }
}
