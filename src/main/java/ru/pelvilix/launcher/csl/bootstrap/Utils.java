/*
 * Static helpers for the bootstrap: MD5 hashing of a file, a form POST that returns the reply
 * body, and a download from a URL to a file. Each one catches its own I/O errors and prints the
 * stack trace. Callers therefore see a failure only as a null or empty return value, and a failed
 * download gives no signal at all.
 */
package ru.pelvilix.launcher.csl.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Return MD5 for specified file, for the purpose of integrity check.
     *
     * @param filePath
     *            Path to target file
     * @return MD5 hash for @filePath
     */
    public static String computeMd5(String filePath) {
        InputStream input = null;
        String digestHex = null;
        try {
            input = new FileInputStream(filePath);

            MessageDigest md = MessageDigest.getInstance("MD5");

            // Reads the file in 8 KB chunks so large jars are hashed without loading them whole.
            byte[] buffer = new byte[8192];
            int len = 0;

            while ((len = input.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }

            byte[] digest = md.digest();
            digestHex = toHex(digest);

            input.close();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened or read.
        return digestHex;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();

        for (byte b : data) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 becomes "ff" and 10
            // becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    public static String postForm(String urlStr, String data) {
        StringBuilder answer = new StringBuilder();

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("User-agent", "Example launcher");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length",
                    String.valueOf(data.length()));

            try (OutputStream os = conn.getOutputStream()) {
                os.write(data.getBytes());
            }

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()))) {

                String line;
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators, so a multi-line reply arrives as one
                    // string.
                    answer.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An empty string signals any I/O failure, including an error status that makes
            // getInputStream throw.
            return "";
        }

        return answer.toString();
    }

    public static void downloadFile(URL url, String outputFileName) {
        try (InputStream in = new BufferedInputStream(url.openStream())) {
            // The whole body is buffered in memory before the output file is opened, so a failed
            // fetch leaves any existing file untouched.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
            }
            out.close();
            byte[] response = out.toByteArray();

            // Overwrites any existing file with the same name.
            try (FileOutputStream fos = new FileOutputStream(outputFileName)) {
                fos.write(response);
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
