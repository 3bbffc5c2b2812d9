/*
 * Adds localhost to an empty known_hosts file, using the sshd on loopback. It checks that the
 * entry is written in hashed form and can still be found.
 */
package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.home;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import fi.valnotia.script.Shell;

/**
 * Runs against the sshd that .ci/run starts on 127.0.0.1.
 */
class SshKnownHostTest {

    @Test
    void addsHashedKnownHost() throws Exception {
        Path knownHosts = home().resolve(".ssh/known_hosts");
        Files.deleteIfExists(knownHosts);
        Ssh.addKnownHost("localhost");
        // Hashed known_hosts entries start with "|1|".
        assertTrue(Files.readString(knownHosts).startsWith("|1|"));
        // ssh-keygen -F fails when no entry matches. failOnError(false) turns that failure into a
        // false result.
        assertTrue(Shell.Command.user("ssh-keygen", "-F", "localhost", "-f", knownHosts.toString()).failOnError(false).run().success());
    }
}
