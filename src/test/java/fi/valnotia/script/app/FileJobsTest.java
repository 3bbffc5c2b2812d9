/*
 * Tests the setup jobs that write files in the test home: the npm completion block in .bashrc, the
 * Maven settings copy and the SSH key files. Each test calls home() before it touches the Shell
 * paths. Repeated calls check that a job stays idempotent and keeps what it does not own.
 */
package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.home;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fi.valnotia.script.Shell;

class FileJobsTest {

    @Test
    void npmBashCompletionKeepsOneBlockAndOtherLines() throws Exception {
        home();
        Files.writeString(Shell.BASHRC, "alias ll='ls -l'\n");
        Npm.setupBashCompletion();
        // The line appended after the block must stay after it when the block is written again.
        Files.writeString(Shell.BASHRC, Files.readString(Shell.BASHRC) + "export EDITOR=vi\n");
        Npm.setupBashCompletion();

        String bashrc = Files.readString(Shell.BASHRC);
        // split with limit -1 keeps trailing pieces, so one match gives two pieces and the count
        // is 1.
        assertEquals(1, bashrc.split("source <\\(npm completion\\)", -1).length - 1, bashrc);
        // Everything before the first '#', which starts the block marker, must be the original
        // line unchanged.
        assertEquals("alias ll='ls -l'\n", bashrc.substring(0, bashrc.indexOf('#')));
        assertTrue(bashrc.endsWith("<<<\nexport EDITOR=vi\n"), bashrc);
    }

    @Test
    void mavenWritesSettings(@TempDir Path directory) throws Exception {
        home();
        Path source = Files.writeString(directory.resolve("settings.xml"), "<settings/>\n");
        Path target = Shell.HOME.resolve(".m2/settings.xml");
        Files.deleteIfExists(target);
        Maven.writeSettings(source);
        // Writing again with the same source leaves the target equal to it.
        Maven.writeSettings(source);
        assertEquals("<settings/>\n", Files.readString(target));
    }

    @Test
    void sshStoresKeys() throws Exception {
        home();
        Path privateKey = Ssh.storePrivateKey("id_test", "PRIVATE\n");
        assertEquals("PRIVATE\n", Files.readString(privateKey));
        // A private key must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(privateKey)));
        Path publicKey = Ssh.storePublicKey("id_test.pub", "ssh-ed25519 AAAA test\n");
        assertEquals("ssh-ed25519 AAAA test\n", Files.readString(publicKey));

        // Blank key content and an empty file name are rejected, and the failed private key leaves
        // no file behind.
        assertThrows(RuntimeException.class, () -> Ssh.storePrivateKey("id_empty", " "));
        assertThrows(RuntimeException.class, () -> Ssh.storePublicKey("", "ssh-ed25519 AAAA"));
        assertFalse(Files.exists(Shell.HOME.resolve(".ssh/id_empty")));
    }
}
