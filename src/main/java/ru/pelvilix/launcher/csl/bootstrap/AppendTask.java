package ru.pelvilix.launcher.csl.bootstrap;

class AppendTask implements Runnable {
    private LogArea owner;
    private String text;

    AppendTask(LogArea parent, String text) {
        this.owner = parent;
        this.text = text;
    }

    public void run() {
        owner.self.append(text);
    }
}
