package ru.pelvilix.launcher.csl.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LogAreaTest {

    @Test
    void showsWhatIsWrittenToSystemOutAndErr() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            LogArea area = new LogArea(null);
            System.out.println("to out");
            System.err.print("to err");
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("to out" + System.lineSeparator() + "to err", area.getText());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
