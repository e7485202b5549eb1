package jp.gr.java_conf.koto.notavacc;

/**
 * A step of the run, reporting through the environment's logger.
 */
public abstract class Module {
    protected final Environment environment;
    protected final Logger logger;

    public Module(Environment environment) {
        this.environment = environment;
        // Copied once; since Environment.logger is final, it stays the environment's logger.
        this.logger = environment.logger;
    }
}
