package fi.valnotia.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shell.sudo as root and as a user with sudo rights, who is asked the password once in a dialog.
 * Needs sudo and a display.
 */
class SudoTest {

    private static final String USER = "valnotia-test";

    private static final String PASSWORD = "sudo pass";

    @Test
    void rootRunsStraight() {
        assertEquals("root", System.getProperty("user.name"), "tests run as root");
        assertFalse(Shell.Command.sudo("id", "-u").isSudo());
        assertEquals("0\n", Shell.sudo("id", "-u"));
    }

    @Test
    void userIsAskedPasswordOnce(@TempDir Path classes) throws Exception {
        Path sudoers = Path.of("/etc/sudoers.d", USER);
        try {
            Shell.user("useradd", "--create-home", USER);
            Shell.Command.user("chpasswd").stdin("%s:%s\n".formatted(USER, PASSWORD)).run();
            Files.writeString(sudoers, "%s ALL=(ALL:ALL) ALL\n".formatted(USER));
            // The user reads the compiled classes from a copy that all may read.
            Shell.user("cp", "-r", "target/classes", "target/test-classes", classes.toString());
            Shell.user("chmod", "-R", "a+rX", classes.toString());

            String output = Shell.Command.user("runuser", "-u", USER, "--", "timeout", "60",
                    TestSupport.java(),
                    "-cp", "%s/classes:%s/test-classes".formatted(classes, classes),
                    SudoTest.class.getName()).run().stdout();
            assertTrue(output.contains("# sudo -S -k -p  id -u"), output);
            assertTrue(output.endsWith("uid 0 then 0 after 1 dialog\n"), output);
        } finally {
            Files.deleteIfExists(sudoers);
            Shell.Command.user("userdel", "--remove", USER).failOnError(false).run();
        }
    }

    /**
     * Runs as the user: answers one password dialog, then runs two sudo commands.
     */
    public static void main(String[] args) throws Exception {
        var dialogs = TestSupport.answerDialogs(List.of(PASSWORD));
        String first = Shell.sudo("id", "-u").trim();
        String second = Shell.sudo("id", "-u").trim();
        System.out.printf("uid %s then %s after %d dialog%n", first, second, dialogs.get().size());
        System.exit(0);
    }
}
