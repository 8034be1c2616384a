package ru.pelvilix.launcher.csl;

/**
 * Stand-in for the main launcher, another program that the bootstrap starts.
 * It only says that it started and in which folder.
 */
public class Main {

    public static void main(final String[] args) {
        System.out.println("Launcher stand-in started in " + System.getProperty("user.dir"));
    }
}
