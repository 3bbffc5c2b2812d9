package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.answerDialogs;
import static fi.valnotia.script.TestSupport.captureOut;
import static fi.valnotia.script.TestSupport.home;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import fi.valnotia.script.TestSupport;

/**
 * Installs the real bw from the npm registry, then opens the vault of the bw stand-in in
 * stubs/bw, put in place as node.bin()/bw. Needs a display for the login dialog.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BitwardenTest {

    private static final String EMAIL = "user@example.com";

    private static final String PASSWORD = "master password";

    private static final String CODE = "123456";

    /**
     * item-1 has a login and custom fields; item-2 has notes but no fields, so a field lookup on
     * it has nothing to find.
     */
    private static final String VAULT = """
            {"account": {"email": "%s", "password": "%s", "code": "%s"},
             "items": [{"id": "item-1", "name": "Database", "notes": null,
                        "login": {"username": "dbuser", "password": "dbpass"},
                        "fields": [{"name": "host", "value": "db.local"}, {"name": "port", "value": "5432"}]},
                       {"id": "item-2", "name": "Note", "notes": "text"}]}
            """.formatted(EMAIL, PASSWORD, CODE);

    @BeforeAll
    static void useNvmStandIn() {
        // Nvm.use("20") then resolves to a node directory the tests can write bw into.
        TestSupport.useNvmStandIn();
    }

    @Test
    @Order(1)
    void installsCliFromNpmRegistry() throws Exception {
        Nvm.Node node = Nvm.use("20");
        // Removing bw first makes install do the work instead of skipping.
        Files.deleteIfExists(node.bin().resolve("bw"));
        Bitwarden.install();
        // The installed binary must print a three-part version such as 1.2.3 followed by a
        // newline.
        assertTrue(node.command(node.bin().resolve("bw").toString(), "--version").run().stdout().matches("\\d+\\.\\d+\\.\\d+\n"));
        // The file now exists, so a second install only reports the skip.
        assertTrue(captureOut(Bitwarden::install).contains("SKIPPED: Already installed"));
    }

    @Test
    @Order(2)
    void logsInThroughDialogAndGetsItems() throws Exception {
        Path bw = Nvm.use("20").bin().resolve("bw");
        Files.deleteIfExists(bw);
        // COPY_ATTRIBUTES keeps the stub's file permissions, so the copy stays runnable.
        Files.copy(Path.of("stubs/bw/bw"), bw, StandardCopyOption.COPY_ATTRIBUTES);
        // The account block here decides which dialog answers log in.
        Files.writeString(home().resolve(".bw-stand-in.json"), VAULT);

        // Answers go in dialog order: email, password, code. The wrong password makes the login
        // fail.
        answerDialogs(List.of(EMAIL, "wrong", CODE));
        // sync must throw and must also print the error text that bw gave.
        String failure = captureOut(() -> assertThrows(RuntimeException.class, Bitwarden::sync));
        assertTrue(failure.contains("Username or password is incorrect"), failure);

        var dialogs = answerDialogs(List.of(EMAIL, PASSWORD, CODE));
        Bitwarden.sync();
        dialogs.get();
        // The session is kept, so no dialog comes again.
        Bitwarden.BitwardenItem item = Bitwarden.getItem("item-1");
        assertEquals("Database", item.name());
        assertEquals("dbuser", item.login().username());
        assertEquals("5432", item.getField("port"));
        // item-2 has no fields, so the lookup gives null rather than throwing.
        assertNull(Bitwarden.getItem("item-2").getField("port"));
        // An unknown id throws instead of returning null.
        assertThrows(RuntimeException.class, () -> Bitwarden.getItem("unknown"));
    }

    @Test
    @Order(3)
    void lockedVaultAsksOnlyPasswordInNextProgram() {
        String output = TestSupport.program(BitwardenTest.class).run().stdout();
        // Only the end is checked, because other output may come before the printed line.
        assertTrue(output.endsWith("item-1: Database\n"), output);
    }

    /**
     * A later set-up program: the account is logged in and the vault locked.
     */
    public static void main(String[] args) throws Exception {
        // Only the master password is queued, since unlocking a logged-in account asks for nothing
        // else.
        answerDialogs(List.of(PASSWORD));
        System.out.println("item-1: " + Bitwarden.getItem("item-1").name());
        System.exit(0);
    }
}
