package ru.pelvilix.launcher.csl.bootstrap;

import java.util.logging.Logger;

/**
 * Starts the self-updater: opens the log window first, so that everything
 * written to System.out, System.err and the log reaches it, then runs the
 * bootstrap.
 */
public class Main {
    public static final Logger logger = Logger.getLogger(Main.class.getName());

    public static void main(final String[] args) {
        new LoggerFrame();
        new Bootstrap().run();
    }
}
