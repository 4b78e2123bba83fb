/*
 * Drives the launcher end to end against a local HTTPS update host. Before all cases it runs
 * stubs/make, starts the host and waits for its "Serving" line. Before each case it copies the
 * release into the served folder, which undoes anything an earlier case changed there, and skips
 * the host log lines seen so far. Each case then calls run, checks the files under its home, and
 * checks which paths the host was asked for; requests() returns those as the log lines added since
 * its previous call.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as a player does, each case as its own process with a home of its own, through
 * the stand-in Java 11 runtime and update host of stubs/, which serves a copy of the stand-in release.
 */
class RevixLauncherTest {

    /**
     * Holds the keystore, truststore, runtime folder and release that the cases use; these are
     * expected to exist once stubs/make has run.
     */
    private static final Path STUBS = Paths.get("target/stubs");
    /**
     * A request for /x is answered from SERVED/x, so served() and the cases strip the leading
     * slash before resolving.
     */
    private static final Path SERVED = Paths.get("target/test-host");
    /**
     * Takes the host's stdout and stderr, which hold the "Serving" line and then one requested
     * path per line.
     */
    private static final Path HOST_LOG = Paths.get("target/test-host.log");
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String MANIFEST = "/version.properties";
    private static final String CLIENT = "/client/releases/Revix-v3.jar";
    private static final String CACHE = "/cache/releases/Revix-Cache-v2.zip";

    private static Process host;
    /**
     * Counts the host log lines already handed out by requests(); it is static because one log
     * spans all cases.
     */
    private static int requestsSeen;

    @TempDir
    Path base;

    private Path home;
    private Path revix;
    private Path cache;

    @BeforeAll
    static void startUpdateHost() throws Exception {
        // The host needs host.p12 from this build, so the build must finish with exit code 0
        // first.
        assertEquals(0, new ProcessBuilder("bash", "stubs/make").inheritIO().start().waitFor());
        host = new ProcessBuilder(JAVA, "stubs/UpdateHost.java", SERVED.toString(),
                STUBS.resolve("host.p12").toString(), "changeit")
                .redirectErrorStream(true).redirectOutput(HOST_LOG.toFile()).start();
        // The host prints this only after the server has started, so no case connects before it
        // listens.
        awaitText(HOST_LOG, "Serving");
    }

    @AfterAll
    static void stopUpdateHost() {
        host.destroy();
    }

    @BeforeEach
    void serveTheRelease() throws IOException {
        Path release = STUBS.resolve("release");
        try (Stream<Path> files = Files.walk(release)) {
            // Files.walk yields each folder before its contents, starting with release itself,
            // which maps to SERVED, so a folder always exists before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = SERVED.resolve(release.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, REPLACE_EXISTING);
                }
            }
        }
        // Discards earlier lines, including the host's "Serving" line on the first case, so a case
        // sees only its own requests.
        requests();
        home = base.resolve("home");
        revix = home.resolve("Revix");
        // On a Unix file system this is one folder whose name holds a backslash, not two nested
        // folders.
        cache = revix.resolve("CACHE\\LIVE");
    }

    @Test
    void updatesAndLaunchesFromAnEmptyHome() throws Exception {
        run(true, null);

        assertArrayEquals(served(CLIENT), Files.readAllBytes(revix.resolve("client/revix-client.jar")));
        for (String name : new String[] {"main_file_cache.dat2", "jaclib.dll", "jagdx.dll", "jaggl.dll", "hw3d.dll"}) {
            assertTrue(Files.isRegularFile(cache.resolve(name)), name);
        }
        // read trims cache.version, and the match needs the trailing newline, so a file holding
        // "2" passes only if the manifest has the whole line cacheVersion=2.
        assertTrue(new String(served(MANIFEST), UTF_8).contains("cacheVersion=" + read(revix.resolve("cache.version")) + "\n"));
        String record = read(revix.resolve("client/client-run.txt"));
        assertTrue(record.contains("dir=" + revix.resolve("client") + "\n"), record);
        assertTrue(record.contains("java.library.path=" + cache + "\n"), record);
        // The trailing colon requires the cache folder to be the first PATH entry.
        assertTrue(record.contains("PATH=" + cache + ":"), record);
    }

    @Test
    void keepsWhatIsCurrentAndRepairsWhatIsNot() throws Exception {
        run(true, null);
        // Drops the first run's requests, so the next check sees only the second run's.
        requests();
        run(true, null);
        assertEquals(Arrays.asList(MANIFEST), requests());

        Files.delete(cache.resolve("jagdx.dll"));
        Files.write(revix.resolve("client/revix-client.jar"), "changed".getBytes(UTF_8));
        run(true, null);

        // Losing one cache file is expected to fetch the whole cache archive again, after the
        // manifest and the client.
        assertEquals(Arrays.asList(MANIFEST, CLIENT, CACHE), requests());
        assertArrayEquals(served(CLIENT), Files.readAllBytes(revix.resolve("client/revix-client.jar")));
        assertTrue(Files.isRegularFile(cache.resolve("jagdx.dll")));
    }

    @Test
    void unusableManifestFallsBackToTheKnownGoodRelease() throws Exception {
        Path manifest = SERVED.resolve(MANIFEST.substring(1));
        // Only the cache URL changes; the case expects the client to be downloaded once, fail its
        // hash check, and leave neither the jar nor its .part file.
        Files.write(manifest, read(manifest).replace("cacheUrl=https://launcher-host.example/",
                "cacheUrl=https://elsewhere.example/").getBytes(UTF_8));

        run(true, "Downloaded file failed SHA256 verification.");

        assertEquals(Arrays.asList(MANIFEST, CLIENT), requests());
        assertFalse(Files.exists(revix.resolve("client/revix-client.jar")));
        assertFalse(Files.exists(revix.resolve("client/revix-client.jar.part")));
    }

    @Test
    void cacheEntryClimbingOutOfTheHomeIsRefused() throws Exception {
        Path archive = SERVED.resolve(CACHE.substring(1));
        // Replaces the served cache archive with one entry whose name leads a level up from any
        // folder it is extracted into.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write('x');
        }
        // %064x pads to 64 hex digits because BigInteger drops leading zeros; putting this digest
        // in the manifest lets the archive pass its hash check, so extraction is reached.
        String digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(served(CACHE))));
        Path manifest = SERVED.resolve(MANIFEST.substring(1));
        Files.write(manifest, read(manifest).replaceAll("cacheSha256=\\w+", "cacheSha256=" + digest).getBytes(UTF_8));

        run(true, "Unsafe ZIP entry detected.");

        assertFalse(Files.exists(base.resolve("escaped.txt")));
        // With no cache.version, the cache is not recorded as installed.
        assertFalse(Files.exists(revix.resolve("cache.version")));
    }

    @Test
    void plainJava17IsRefusedBeforeAnythingIsWritten() throws Exception {
        run(false, "Revix requires its bundled Java 11 runtime");

        assertFalse(Files.exists(revix));
    }

    /**
     * Starts the launcher with this case's home, through the stand-in Java 11 runtime or on plain
     * Java 17. With no expected error it must end by itself with exit code 0; else its error dialog
     * stays open, so it is ended once the message is on its stderr.
     */
    private void run(boolean java11, String expectedError) throws Exception {
        // user.home points at this case's temporary home, so everything the launcher writes lands
        // under base.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Duser.home=" + home, "-cp", "target/classes"));
        if (java11) {
            // Inserted at index 1 so these options come before the class or source file; the hosts
            // file points name lookups at stubs/hosts, and the truststore makes the host's
            // certificate accepted.
            command.addAll(1, Arrays.asList("-Djava.home=" + STUBS.resolve("runtime"), "-Djdk.net.hosts.file=stubs/hosts",
                    "-Djavax.net.ssl.trustStore=" + STUBS.resolve("truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"));
            command.add("stubs/Java11Runtime.java");
        } else {
            command.add("RevixLauncher");
        }
        Path stderr = base.resolve("stderr.txt");
        Process launcher = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).redirectError(stderr.toFile()).start();
        try {
            if (expectedError == null) {
                assertTrue(launcher.waitFor(60, SECONDS), "the launcher did not end");
                assertEquals(0, launcher.exitValue(), read(stderr));
            } else {
                awaitText(stderr, expectedError);
            }
        } finally {
            // Runs in both outcomes; it kills a launcher left in its error dialog or past the
            // timeout, and waitFor lets the process end before the case goes on.
            launcher.destroyForcibly().waitFor();
        }
    }

    private static void awaitText(Path file, String text) throws Exception {
        // Polls every 200 ms for up to 60 s; a file that does not exist yet reads as empty.
        long deadline = System.currentTimeMillis() + 60000;
        while (!read(file).contains(text)) {
            assertTrue(System.currentTimeMillis() < deadline, "no \"" + text + "\" in " + file + ":\n" + read(file));
            Thread.sleep(200);
        }
    }

    /** The paths that the update host was asked for since the last call. */
    private static List<String> requests() throws IOException {
        List<String> lines = Files.readAllLines(HOST_LOG);
        // Copied because subList is only a view; with 5 lines seen and 8 logged, this returns the
        // last 3.
        List<String> fresh = new ArrayList<>(lines.subList(requestsSeen, lines.size()));
        requestsSeen = lines.size();
        return fresh;
    }

    private static byte[] served(String path) throws IOException {
        return Files.readAllBytes(SERVED.resolve(path.substring(1)));
    }

    private static String read(Path file) throws IOException {
        // trim drops the trailing newline so single values compare exactly, and a missing file
        // reads as "".
        return Files.exists(file) ? new String(Files.readAllBytes(file), UTF_8).trim() : "";
    }
}
