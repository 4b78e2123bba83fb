// Stand-in for the launcher's bundled Java 11 runtime: reports an 11.x java.version, then starts
// the launcher. Run with -Djava.home naming the runtime folder that stubs/make builds.

public class Java11Runtime {

    public static void main(String[] args) {
        System.setProperty("java.version", "11.0.30");
        RevixLauncher.main(args);
    }
}
