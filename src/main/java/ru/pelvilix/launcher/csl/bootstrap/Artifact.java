package ru.pelvilix.launcher.csl.bootstrap;

/**
 * Represents files that located in directory ${GlobalSettings.bootstrapPath} as
 * elements of an artifact.
 */
class Artifact {
    public final String fileName;
    public final String md5;

    /**
     * md5 is the lowercase hex digest from Utils.computeMd5, or null if the file could not be
     * read.
     */
    public Artifact(final String fileName, final String md5) {
        this.fileName = fileName;
        this.md5 = md5;
    }
}
