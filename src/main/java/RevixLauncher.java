/*
 * Downloads, verifies and starts a game client while a small Swing window shows progress. main
 * builds the window on the event thread and starts a worker that runs runLauncher. runLauncher
 * checks the runtime and reads an update manifest, falling back to built-in releases. It refreshes
 * the client jar and the zipped cache when either is missing or out of date, then starts the
 * client in a separate process. The worker reaches the shared static widgets only through
 * updateStatus and showError, which post to the event thread, and any exception stops the launch
 * and opens an error dialog.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class RevixLauncher {

    /**
     * A timestamp query is appended on each fetch, so every request uses a distinct URL.
     */
    private static final String VERSION_URL = "https://launcher-host.example/version.properties";

    /**
     * Used whenever the manifest cannot be fetched or any of its fields fails validation; these
     * constants are not passed through the validators.
     */
    private static final String FALLBACK_CLIENT_VERSION = "3";
    private static final String FALLBACK_CLIENT_URL = "https://launcher-host.example/client/releases/Revix-v3.jar";
    private static final String FALLBACK_CLIENT_SHA256 = "C5C627202CDF54C974FE5F0FE5761641961889A2D8859F40A7B2992ACFE497F7";

    /**
     * The cache version is compared as a plain string with the contents of cache.version, so "2"
     * and "02" count as different versions.
     */
    private static final String FALLBACK_CACHE_VERSION = "2";
    private static final String FALLBACK_CACHE_URL = "https://launcher-host.example/cache/releases/Revix-Cache-v2.zip";
    private static final String FALLBACK_CACHE_SHA256 = "35481F0E4B88C3AFF78948E8CABB4D6EF87A1DCF56A0917FAEBD122ABB707A7C";

    /**
     * Every path is built from the user's home directory when the class loads.
     */
    private static final File USER_HOME = new File(System.getProperty("user.home"));
    private static final File REVIX_HOME = new File(USER_HOME, "Revix");
    private static final File CLIENT_DIR = new File(REVIX_HOME, "client");
    private static final File CLIENT_JAR = new File(CLIENT_DIR, "revix-client.jar");
    /**
     * On Windows the backslash makes this the LIVE folder inside CACHE; the cache zip is extracted
     * into the home directory and must create this folder.
     */
    private static final File CACHE_DIR = new File(REVIX_HOME, "CACHE\\LIVE");
    /**
     * Holds the cacheVersion of the last install that passed the file check; written only after
     * extraction succeeds.
     */
    private static final File CACHE_VERSION_FILE = new File(REVIX_HOME, "cache.version");

    /**
     * Set once by createWindow and afterwards read or changed only inside runnables posted to the
     * event thread.
     */
    private static JFrame frame;
    private static JLabel statusLabel;
    private static JProgressBar progressBar;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createWindow();

                // Downloads and hashing run here so the event thread stays free to repaint;
                // catching Throwable also covers the IllegalStateException and SecurityException
                // thrown below.
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runLauncher();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            showError(throwable);
                        }
                    }
                }, "Revix-Launcher");

                // Non-daemon, so the JVM does not exit while the worker is still downloading or
                // launching.
                worker.setDaemon(false);
                worker.start();
            }
        });
    }

    private static void createWindow() {
        frame = new JFrame("Revix Launcher");
        // Closing the window ends the launcher's JVM, which cuts off any download in progress.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(22, 28, 22, 28));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("REVIX");
        title.setFont(new Font("SansSerif", Font.BOLD, 28));
        title.setAlignmentX(Component.CENTER_ALIGNMENT);

        statusLabel = new JLabel("Starting...");
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The range 0 to 100 matches the percent values computed in download.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setMaximumSize(new Dimension(430, 28));
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);

        panel.add(title);
        panel.add(Box.createVerticalStrut(16));
        panel.add(statusLabel);
        panel.add(Box.createVerticalStrut(12));
        panel.add(progressBar);

        frame.setContentPane(panel);
        frame.setSize(500, 175);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * The steps are ordered: directories must exist before downloads write into them, and the
     * cache files are checked before the client is started with them on its library path.
     */
    private static void runLauncher() throws Exception {
        verifyJava11();

        if (!REVIX_HOME.exists() && !REVIX_HOME.mkdirs()) {
            throw new IOException("Unable to create Revix directory:\n" + REVIX_HOME.getAbsolutePath());
        }

        if (!CLIENT_DIR.exists() && !CLIENT_DIR.mkdirs()) {
            throw new IOException("Unable to create client directory.");
        }

        updateStatus("Checking for updates...", 0);

        // Never throws; any manifest problem yields the fallback release.
        UpdateConfig update = loadUpdateConfig();

        updateStatus("Checking client...", 0);

        // The client is fetched again when the jar is missing or its digest differs from the
        // expected one, so a corrupted or outdated jar is replaced.
        if (!CLIENT_JAR.isFile() || !sha256(CLIENT_JAR).equalsIgnoreCase(update.clientSha256)) {
            download(
                    update.clientUrl,
                    CLIENT_JAR,
                    update.clientSha256,
                    "Downloading Revix client"
            );
        }

        // Reinstalls when any required file is absent or the recorded version differs; for
        // example, a stored "2" against a manifest "3" triggers a reinstall.
        if (!cacheLooksInstalled() || !readCacheVersion().equals(update.cacheVersion)) {
            installCache(update);
        }

        // Throws FileNotFoundException naming the first missing file, in the order listed.
        verifyCacheFiles();

        updateStatus("Launching Revix...", 100);
        launchClient();

        // The 1.2 second pause keeps the final status visible before the window is disposed on the
        // event thread.
        Thread.sleep(1200);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.dispose();
            }
        });
    }

    private static UpdateConfig loadUpdateConfig() {
        UpdateConfig fallback = new UpdateConfig(
                FALLBACK_CLIENT_VERSION,
                FALLBACK_CLIENT_URL,
                FALLBACK_CLIENT_SHA256,
                FALLBACK_CACHE_VERSION,
                FALLBACK_CACHE_URL,
                FALLBACK_CACHE_SHA256
        );

        HttpURLConnection connection = null;

        try {
            // The changing query value, the no-cache header and setUseCaches(false) together ask
            // for a fresh manifest instead of a cached copy.
            URL url = new URL(VERSION_URL + "?ts=" + System.currentTimeMillis());

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "RevixLauncher/1.1");
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Any status other than 200 is thrown here and lands in the catch below, which returns
            // the fallback.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update manifest returned HTTP " + responseCode);
            }

            Properties properties = new Properties();

            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                properties.load(input);
            }

            // Missing keys default to an empty string, which fails validation, so one missing
            // field discards the whole manifest.
            String clientVersion = properties.getProperty("clientVersion", "").trim();
            String clientUrl = properties.getProperty("clientUrl", "").trim();
            String clientSha256 = properties.getProperty("clientSha256", "").trim();

            String cacheVersion = properties.getProperty("cacheVersion", "").trim();
            String cacheUrl = properties.getProperty("cacheUrl", "").trim();
            String cacheSha256 = properties.getProperty("cacheSha256", "").trim();

            // Validation is all-or-nothing: the manifest is used only if all six fields pass.
            validateVersion("clientVersion", clientVersion);
            validateVersion("cacheVersion", cacheVersion);

            validateDownloadUrl(clientUrl);
            validateDownloadUrl(cacheUrl);

            validateSha256("clientSha256", clientSha256);
            validateSha256("cacheSha256", cacheSha256);

            return new UpdateConfig(
                    clientVersion,
                    clientUrl,
                    clientSha256,
                    cacheVersion,
                    cacheUrl,
                    cacheSha256
            );
        } catch (Exception exception) {
            // Manifest errors never stop the launch; they are reported only on standard error.
            System.err.println("Unable to use update manifest; using known-good fallback release.");
            System.err.println("Manifest error: " + exception.getMessage());
            return fallback;
        } finally {
            // Runs on success and failure alike, releasing the connection after the early return
            // or the fallback return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts one to nine digits only; "12" passes, while "v3", "-1" and "" throw.
     */
    private static void validateVersion(String name, String value) throws IOException {
        if (!value.matches("[0-9]{1,9}")) {
            throw new IOException("Invalid " + name + ".");
        }
    }

    /**
     * Requires exactly 64 hex digits in either case; later comparisons use equalsIgnoreCase
     * because sha256 returns uppercase.
     */
    private static void validateSha256(String name, String value) throws IOException {
        if (!value.matches("[A-Fa-f0-9]{64}")) {
            throw new IOException("Invalid " + name + ".");
        }
    }

    private static void validateDownloadUrl(String value) throws IOException {
        URL url = new URL(value);

        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Update URL must use HTTPS.");
        }

        if (!"launcher-host.example".equalsIgnoreCase(url.getHost())) {
            throw new IOException("Update URL host is not allowed.");
        }

        int port = url.getPort();
        if (port != -1 && port != 443) {
            throw new IOException("Update URL port is not allowed.");
        }
    }

    /**
     * Immutable holder for one release: the client and cache versions, download URLs and expected
     * digests.
     */
    private static final class UpdateConfig {

        private final String clientVersion;
        private final String clientUrl;
        private final String clientSha256;

        private final String cacheVersion;
        private final String cacheUrl;
        private final String cacheSha256;

        private UpdateConfig(
                String clientVersion,
                String clientUrl,
                String clientSha256,
                String cacheVersion,
                String cacheUrl,
                String cacheSha256
        ) {
            this.clientVersion = clientVersion;
            this.clientUrl = clientUrl;
            this.clientSha256 = clientSha256;
            this.cacheVersion = cacheVersion;
            this.cacheUrl = cacheUrl;
            this.cacheSha256 = cacheSha256;
        }
    }

    /**
     * For example, "11.0.2" passes, while "1.8.0_292" and "17" throw.
     */
    private static void verifyJava11() {
        String version = System.getProperty("java.version", "");
        // Only runtimes reporting the version "11" or a version of the form "11.x" pass this check.
        if (!version.equals("11") && !version.startsWith("11.")) {
            throw new IllegalStateException(
                    "Revix requires its bundled Java 11 runtime.\n\n"
                            + "Detected Java version: " + version
            );
        }

        // "amd64" and "x86_64" both contain "64", so the first test decides; an arch such as "x86"
        // throws.
        String architecture = System.getProperty("os.arch", "").toLowerCase();
        if (!architecture.contains("64")
                && !architecture.contains("amd64")
                && !architecture.contains("x86_64")) {
            throw new IllegalStateException("Revix requires a 64-bit Java 11 runtime.");
        }
    }

    /**
     * Checks only that the five files exist as regular files, not their contents; verifyCacheFiles
     * uses the same list.
     */
    private static boolean cacheLooksInstalled() {
        return new File(CACHE_DIR, "main_file_cache.dat2").isFile()
                && new File(CACHE_DIR, "jaclib.dll").isFile()
                && new File(CACHE_DIR, "jagdx.dll").isFile()
                && new File(CACHE_DIR, "jaggl.dll").isFile()
                && new File(CACHE_DIR, "hw3d.dll").isFile();
    }

    /**
     * Returns "" when no version file exists; a validated version is never empty, so this forces a
     * cache install.
     */
    private static String readCacheVersion() throws IOException {
        if (!CACHE_VERSION_FILE.isFile()) {
            return "";
        }

        byte[] bytes = Files.readAllBytes(CACHE_VERSION_FILE.toPath());
        return new String(bytes, "UTF-8").trim();
    }

    /**
     * Replaces the whole file with the version text, without a trailing newline.
     */
    private static void writeCacheVersion(String value) throws IOException {
        Files.write(CACHE_VERSION_FILE.toPath(), value.getBytes("UTF-8"));
    }

    /**
     * The version file is written last, so if download, extraction or the file check fails, the
     * old version stays and the next run retries.
     */
    private static void installCache(UpdateConfig config) throws Exception {
        File zipFile = new File(REVIX_HOME, "Revix-Cache.download");

        download(
                config.cacheUrl,
                zipFile,
                config.cacheSha256,
                "Downloading Revix cache"
        );

        updateStatus("Installing cache...", 0);
        // The archive is unpacked into the home directory, so its entries must carry the Revix
        // folder prefix to land in CACHE_DIR.
        extractZip(zipFile, USER_HOME);

        // If the archive cannot be removed now, for example because it is still locked, the JVM
        // tries again at exit.
        if (!zipFile.delete()) {
            zipFile.deleteOnExit();
        }

        if (!cacheLooksInstalled()) {
            throw new IOException("Cache extraction completed, but required Revix cache files were not found.");
        }

        writeCacheVersion(config.cacheVersion);
    }

    private static void verifyCacheFiles() throws IOException {
        String[] required = {
                "main_file_cache.dat2",
                "jaclib.dll",
                "jagdx.dll",
                "jaggl.dll",
                "hw3d.dll"
        };

        for (String name : required) {
            File file = new File(CACHE_DIR, name);
            if (!file.isFile()) {
                throw new FileNotFoundException("Required cache file is missing:\n" + name);
            }
        }
    }

    /**
     * Streams to a .part file beside the destination, checks its digest, and only then moves it
     * into place, so the destination changes only after a verified download.
     */
    private static void download(
            String remoteUrl,
            File destination,
            String expectedSha256,
            String label
    ) throws Exception {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create download directory.");
        }

        // A leftover partial file from an interrupted run is removed first; FileOutputStream below
        // would truncate it anyway.
        File partial = new File(destination.getAbsolutePath() + ".part");
        if (partial.exists()) {
            partial.delete();
        }

        URL url = new URL(remoteUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "RevixLauncher/1.0");

        // getResponseCode sends the request; a non-200 reply disconnects before throwing, since
        // the try below is not yet entered.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Download server returned HTTP " + responseCode);
        }

        // This is -1 when the server sends no length; the percent then stays 0 and the label shows
        // only bytes read.
        long contentLength = connection.getContentLengthLong();
        long totalRead = 0;

        byte[] buffer = new byte[128 * 1024];

        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new BufferedOutputStream(new FileOutputStream(partial))) {

            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                totalRead += read;

                int percent = 0;
                if (contentLength > 0) {
                    // Example: 52,428,800 of 104,857,600 bytes gives 50; the long multiply avoids
                    // int overflow, and min caps the value at 100 when more bytes arrive than
                    // declared.
                    percent = (int) Math.min(100, (totalRead * 100L) / contentLength);
                }

                // Posts one event-thread update per buffer read, up to 128 KB each.
                updateStatus(
                        label + " - "
                                + humanSize(totalRead)
                                + (contentLength > 0 ? " / " + humanSize(contentLength) : ""),
                        percent
                );
            }
        } finally {
            connection.disconnect();
        }

        updateStatus("Verifying download...", 100);

        String actualSha256 = sha256(partial);

        // On mismatch the partial file is deleted and a runtime SecurityException is thrown, which
        // the worker's Throwable handler reports.
        if (!actualSha256.equalsIgnoreCase(expectedSha256)) {
            partial.delete();
            throw new SecurityException("Downloaded file failed SHA256 verification.");
        }

        // REPLACE_EXISTING lets a verified download overwrite an older jar or archive.
        Files.move(
                partial.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING
        );
    }

    private static void extractZip(File zipFile, File destination) throws IOException {
        // The trailing separator keeps a sibling such as "/home/user2" from passing the prefix
        // test for "/home/user".
        String destinationPath = destination.getCanonicalPath() + File.separator;

        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile))
        )) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File output = new File(destination, entry.getName());
                // Canonicalising resolves ".." segments and symbolic links, so the prefix test
                // compares real locations.
                String outputPath = output.getCanonicalPath();

                // Reject entries that would resolve outside the destination directory
                if (!outputPath.startsWith(destinationPath)) {
                    throw new IOException("Unsafe ZIP entry detected.");
                }

                if (entry.isDirectory()) {
                    if (!output.exists() && !output.mkdirs()) {
                        throw new IOException("Unable to create directory:\n" + output);
                    }
                } else {
                    File parent = output.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("Unable to create directory:\n" + parent);
                    }

                    // Existing files are overwritten; read returns -1 at the end of the current
                    // entry, not the end of the archive.
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                        byte[] buffer = new byte[128 * 1024];
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }

                // Closing the entry skips any unread data before getNextEntry moves on.
                zip.closeEntry();
            }
        }
    }

    /**
     * Uses the running JVM's own Windows executables, preferring javaw.exe, which opens no console
     * window.
     */
    private static void launchClient() throws Exception {
        String javaHome = System.getProperty("java.home");
        File javaBin = new File(javaHome, "bin");
        File javaw = new File(javaBin, "javaw.exe");
        File java = new File(javaBin, "java.exe");
        File javaExecutable = javaw.isFile() ? javaw : java;

        if (!javaExecutable.isFile()) {
            throw new FileNotFoundException("Unable to locate Java executable.");
        }

        // The cache directory holding the DLLs becomes the native library path, and java.lang is
        // opened to classpath code.
        ProcessBuilder builder = new ProcessBuilder(
                javaExecutable.getAbsolutePath(),
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "-Djava.library.path=" + CACHE_DIR.getAbsolutePath(),
                "-jar",
                CLIENT_JAR.getAbsolutePath()
        );

        // The client runs with its own directory as the working directory.
        builder.directory(CLIENT_DIR);

        Map<String, String> environment = builder.environment();
        String currentPath = environment.get("PATH");

        // Directories earlier in PATH are searched first, so the order is the cache folder, the
        // runtime's bin, an optional sibling jre\bin, then the inherited PATH.
        StringBuilder path = new StringBuilder();
        path.append(CACHE_DIR.getAbsolutePath())
                .append(File.pathSeparator)
                .append(javaBin.getAbsolutePath());

        File javaHomeParent = new File(javaHome).getParentFile();
        if (javaHomeParent != null) {
            File jreBin = new File(javaHomeParent, "jre\\bin");
            if (jreBin.isDirectory()) {
                path.append(File.pathSeparator).append(jreBin.getAbsolutePath());
            }
        }

        // A missing or blank inherited PATH is left out rather than adding an empty element.
        if (currentPath != null && !currentPath.trim().isEmpty()) {
            path.append(File.pathSeparator).append(currentPath);
        }

        environment.put("PATH", path.toString());

        // The child is started and not waited on, so the launcher goes straight on to its closing
        // pause.
        builder.start();
    }

    /**
     * Streams the file through SHA-256 and returns 64 uppercase hex digits, the form matched by
     * the digest checks.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[128 * 1024];
            int read;

            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        byte[] hash = digest.digest();
        StringBuilder output = new StringBuilder();

        for (byte value : hash) {
            // Masking with 0xff turns a signed byte such as -1 into 255, printed as "FF".
            output.append(String.format("%02X", value & 0xff));
        }

        return output.toString();
    }

    /**
     * Uses 1024-based units; for example, 1,572,864 gives "1.5 MB" and 512 gives "0.5 KB", and
     * Locale.US keeps the decimal point a dot.
     */
    private static String humanSize(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2f GB", bytes / (1024D * 1024D * 1024D));
        }

        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024D * 1024D));
        }

        return String.format(Locale.US, "%.1f KB", bytes / 1024D);
    }

    /**
     * Safe to call from the worker thread because the widgets are changed only inside the posted
     * runnable.
     */
    private static void updateStatus(final String text, final int percent) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                statusLabel.setText(text);
                progressBar.setValue(percent);
            }
        });
    }

    /**
     * The window stays open after an error, and closing it ends the JVM through EXIT_ON_CLOSE.
     */
    private static void showError(final Throwable throwable) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(0);
                statusLabel.setText("Unable to start Revix.");

                String message = throwable.getMessage();
                // A blank or null message falls back to toString, so an exception without a
                // message still shows its class name.
                if (message == null || message.trim().isEmpty()) {
                    message = throwable.toString();
                }

                JOptionPane.showMessageDialog(
                        frame,
                        message,
                        "Revix Launcher",
                        JOptionPane.ERROR_MESSAGE
                );
            }
        });
    }
}
