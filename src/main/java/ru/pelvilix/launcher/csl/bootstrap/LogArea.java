package ru.pelvilix.launcher.csl.bootstrap;

import java.io.PrintStream;

import javax.swing.JTextArea;

@SuppressWarnings("ALL")
class LogArea extends JTextArea {

    final LogArea self = this;

    public LogArea(final LoggerFrame window) {
        LogAreaOutputStream laos = new LogAreaOutputStream(self);
        System.setOut(new PrintStream(laos, true));
        System.setErr(new PrintStream(laos, true));
        self.setEditable(false);
        self.setEditable(false);
    }

}
