/*
 * Thread that reads a child process stream line by line and prints each line to System.out until
 * the stream ends; a read error is printed and ends the thread.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamGobbler extends Thread {

    private InputStream stream;

    StreamGobbler(final Bootstrap bootstrap, final InputStream stream) {
        this.stream = stream;
    }

    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // Goes through System.out, which a LogArea, once built, routes into its window.
                System.out.println(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
