/*
 * OutputStream that forwards written bytes to a LogArea, queuing each append on the Swing event
 * thread through AppendTask.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import java.io.OutputStream;

import javax.swing.SwingUtilities;

class LogAreaOutputStream extends OutputStream {

    private LogArea area;

    LogAreaOutputStream(final LogArea area) {
        this.area = area;
    }

    public void write(final int i) {
        // Casts a single byte straight to a char, without charset decoding.
        SwingUtilities.invokeLater(new AppendTask(area, String.valueOf((char) i)));
    }

    public void write(byte[] buffer, int offset, int length) {
        SwingUtilities.invokeLater(new AppendTask(area, new String(buffer, offset, length)));
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

}
