/*
 * Read-only text area that, when constructed, redirects System.out and System.err through a
 * LogAreaOutputStream into itself.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import java.io.PrintStream;

import javax.swing.JTextArea;

@SuppressWarnings("ALL")
class LogArea extends JTextArea {

    public LogArea(final LoggerFrame window) {
        LogAreaOutputStream laos = new LogAreaOutputStream(this);
        System.setOut(new PrintStream(laos, true));
        System.setErr(new PrintStream(laos, true));
        setEditable(false);
    }

}
