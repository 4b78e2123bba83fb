// Stand-in for the Revix game client: it only records how it was started in client-run.txt in
// its working folder.

import java.nio.file.Files;
import java.nio.file.Paths;

public class RevixClient {

    public static void main(String[] args) throws Exception {
        String record = "dir=" + System.getProperty("user.dir") + "\n"
                + "java.library.path=" + System.getProperty("java.library.path") + "\n"
                + "PATH=" + System.getenv("PATH") + "\n";
        Files.write(Paths.get("client-run.txt"), record.getBytes("UTF-8"));
    }
}
