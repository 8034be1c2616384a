/*
 * Self-updates the jar files in the bootstrap directory and then starts the launcher from them.
 * The constructor makes sure the directory exists. run lists the local jars with their MD5 hashes,
 * posts them to the server, and parses the reply into names to download and names to delete. It
 * applies deletions before downloads, then spawns a child JVM over the directory, whose output two
 * StreamGobbler threads drain. run returns without waiting for that process.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents self-updater, that can download new files in bootstrap directory
 * and run main application.
 *
 */
class Bootstrap {
    /**
     * Local jars found by run, which buildDeltaQuery sends to the server.
     */
    private final ArrayList<Artifact> artifacts;
    /**
     * Filled from the part of the reply after the colon; it may hold one empty entry.
     */
    private final ArrayList<String> deleteNames;
    /**
     * Filled from the part of the reply before the colon; a single empty entry means nothing to
     * download.
     */
    private final ArrayList<String> downloadNames;
    private File bootstrapDir;

    public Bootstrap() {
        artifacts = new ArrayList<>();
        downloadNames = new ArrayList<>();
        deleteNames = new ArrayList<>();

        Main.logger.info("Init bootstrap");

        Main.logger.info("Preparing bootstrap dir...");
        bootstrapDir = new File(GlobalSettings.bootstrapPath);
        Main.logger.info("Bootstrap dir initialized as \""
                + bootstrapDir.getAbsolutePath() + "\"");
        if (!bootstrapDir.exists()) {
            Main.logger.info("Bootstrap dir doesn't exists, start creating process");
            // A mkdirs failure is only logged; run then finds no directory and reports an empty
            // artifact list.
            if (bootstrapDir.mkdirs()) {
                Main.logger.info("Bootstrap dir created");
            } else {
                Main.logger.warning("Bootstrap dir can not be created, check permissions");
            }
        } else {
            Main.logger.info("Bootstrap dir is already exists, skip creation");
        }
    }

    /**
     * Does self updating with updating settings presented in queries (files
     * into bootstrap directory)
     */
    public final void run() {
        Main.logger.info("Bootstrap started");

        Main.logger.info("Init artifacts list");
        if (bootstrapDir.isDirectory()) {
            for (File file : bootstrapDir.listFiles()) {
                // Needs a name longer than four characters that ends in .jar in any case, so a
                // file called just ".jar" is skipped.
                if (file.getName().length() > 4
                        && file.getName().substring(file.getName().length()
                                - 4).equalsIgnoreCase(".jar")) {
                    artifacts.add(new Artifact(file.getName(), Utils.computeMd5(file.getAbsolutePath())));
                    Main.logger.info("Added " + file.getName());
                }
            }
        }
        Main.logger.info("Artifact list initialized");

        Main.logger.info("Get artifacts delta");
        String responseStr = Utils.postForm("https://launcher.example/bootstrap/bootstrap.php",
                buildDeltaQuery());

        // Only a reply with exactly one colon is parsed; any other reply, including the empty
        // string postForm returns on error, leaves both lists empty.
        if (responseStr.matches("[^:]*:[^:]*")) {
            String download = responseStr.indexOf(":") == 0 ? "" : responseStr.split(":")[0];
            // The trailing-colon guard is needed because split drops trailing empty strings, so
            // "a.jar:" splits into one element. Example: "a.jar;b.jar:old.jar" gives downloads
            // a.jar and b.jar and deletion old.jar.
            String delete = responseStr.indexOf(":") == responseStr.length() - 1
                    ? "" : responseStr.split(":")[1];

            // Splitting an empty string yields one empty element, which both consumers treat as
            // nothing to do.
            Collections.addAll(downloadNames, download.split(";"));
            Collections.addAll(deleteNames, delete.split(";"));
        } else {
            Main.logger.warning("Server send unusual answer - \"" + responseStr);
        }

        // Deletion runs first; a failed delete exits the process before any download or launch.
        deleteUnusedArtifacts();
        downloadArtifacts();

        Main.logger.info("Start launcher");
        try {
            ArrayList<String> commandList = new ArrayList<>();

            commandList.add("java");
            commandList.add("-cp");
            commandList.add(GlobalSettings.bootstrapPath + "/*");
            commandList.add("ru.pelvilix.launcher.csl.Main");

            ProcessBuilder pb = new ProcessBuilder(commandList);
            File newWorkingDir = new File(GlobalSettings.bootstrapPath);
            pb.directory(newWorkingDir);

            Process p = pb.start();

            // Both pipes are read on separate threads so the child cannot block on a full output
            // buffer.
            StreamGobbler errorGobbler = new StreamGobbler(this, p.getErrorStream());

            StreamGobbler outputGobbler = new StreamGobbler(this, p.getInputStream());

            errorGobbler.start();
            outputGobbler.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void downloadArtifacts() {
        if (downloadNames.size() == 1 && downloadNames.get(0).equals("")) {
            Main.logger.info("All files is up to date");
        } else {
            Main.logger.info("Downloading artifacts...");
            for (String fileName : downloadNames) {
                // Names that don't match the pattern are skipped without a log entry; download
                // errors are only printed inside Utils.
                if (fileName.matches("[a-zA-Z0-9-_.]*.jar")) {
                    try {
                        Main.logger.info("Downloading " + fileName);
                        String urlString = "https://launcher.example/bootstrap/"
                                + fileName;
                        Utils.downloadFile(new URL(urlString), GlobalSettings.bootstrapPath + "/"
                                + fileName);
                    } catch (MalformedURLException e) {
                        // Don't expect any MalformedURLException
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void deleteUnusedArtifacts() {
        Main.logger.info("Deleting unused artifacts");
        for (String fileName : deleteNames) {
            if (!fileName.equals("")) {
                Main.logger.info(fileName);
                // Rejects names that leave the directory, such as "../x.jar" or "sub/x.jar".
                if (!isInBootstrapDir(fileName)) {
                    Main.logger.warning(fileName + " is not located in bootstrap dir, skip");
                    continue;
                }
                File f = new File(GlobalSettings.bootstrapPath + "/" + fileName);
                if (f.delete()) {
                    Main.logger.info(fileName + " successfully deleted");
                } else {
                    Main.logger.severe(fileName + " can not being deleted, check " +
                            "for programs that can use this file or permissions");
                    System.exit(1);
                }
            }
        }
    }

    private boolean isInBootstrapDir(String fileName) {
        try {
            // Normalizing removes "." and ".." segments, so the target must sit directly inside
            // the base; an absolute name resolves to itself and fails unless it points into the
            // base.
            Path base = bootstrapDir.toPath().toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            return base.equals(target.getParent());
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Prepare artifacts to send for server and check delta (server response
     * with list of changes)
     *
     * @return Query string to http-post
     */
    private String buildDeltaQuery() {
        // Builds form pairs indexed from zero, e.g. two jars give "0=a.jar:<md5>&1=b.jar:<md5>";
        // the trailing & is trimmed, and no jars give an empty string.
        String data = "";

        int i = 0;
        for (Artifact a : artifacts) {
            data += i + "=" + a.fileName + ":" + a.md5 + "&";
            i++;
        }

        if (data.length() > 1) {
            data = data.substring(0, data.length() - 1);
        }

        return data;
    }

}
