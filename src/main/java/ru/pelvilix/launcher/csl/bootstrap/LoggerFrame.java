/*
 * Fixed 800x600 window that shows a LogArea in a scroll pane. Building it redirects System.out and
 * System.err into the window, and closing it disposes only this frame.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

class LoggerFrame extends JFrame {

    LoggerFrame() {
        final LogArea logArea = new LogArea(this);
        JScrollPane scrollPane = new JScrollPane(logArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
        setSize(new Dimension(800, 600));
        setLocationRelativeTo(null);
        scrollPane.setAutoscrolls(true);
        add(scrollPane);
        revalidate();
    }

}
