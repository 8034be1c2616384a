/*
 * Runnable that appends one stored chunk of text to a LogArea when it runs.
 */
package ru.pelvilix.launcher.csl.bootstrap;

class AppendTask implements Runnable {
    private LogArea area;
    private String text;

    AppendTask(LogArea area, String text) {
        this.area = area;
        this.text = text;
    }

    public void run() {
        area.append(text);
    }
}
