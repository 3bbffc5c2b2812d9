package fi.valnotia.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {

    /**
     * The temporary home that the build points user.home and HOME at, created on first use.
     */
    public static Path home() {
        try {
            return Files.createDirectories(Shell.HOME);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the action and returns what it printed to System.out, where steps print their lines.
     */
    public static String captureOut(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }
}
