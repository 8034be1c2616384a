package ru.pelvilix.launcher.csl.bootstrap;

/**
 * Application wide settings
 */
class GlobalSettings {

    /**
     * Path to .bootstrap directory, where the launcher files will be downloaded
     */
    public static final String bootstrapPath = System.getProperty("user.home")
            + "/.examplegame/.bootstrap";

}
