package fi.valnotia.script.app;

import fi.valnotia.script.FileUtils;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

/**
 * SSH key management utilities.
 * <p>
 * This utility class provides methods for managing SSH configuration
 * and key storage. All operations are idempotent.
 * <p>
 * Example usage:
 * <pre>{@code
 * Ssh.storePrivateKey("id_rsa_deploy", privateKeyContent);
 * Ssh.storePublicKey("id_rsa_deploy.pub", publicKeyContent);
 * }</pre>
 */
public class Ssh {

    /**
     * The SSH directory in the users home directory
     */
    public static final Path SSH_DIR = Shell.HOME.resolve(".ssh");

    /**
     * Adds given host as a reachable host in SSH "known_hosts" file
     *
     * @param host host name
     */
    public static void addKnownHost(String host) {
        try (Step step = Step.start("Ensure %s is in known_hosts".formatted(host))) {
            // "ssh-keygen -F" exits 0 only when the host is found, and it also finds hashed
            // entries. failOnError(false) turns "not found" into false instead of an error.
            if (isKnownHost(host)) {
                step.skip("Already known");
                return;
            }
            Files.createDirectories(SSH_DIR);
            // "-H" hashes the host names in the output, which is why lookups go through ssh-keygen
            // rather than a text search.
            String keyInfo = Shell.user("ssh-keyscan", "-H", host);
            FileUtils.append(SSH_DIR.resolve("known_hosts"), keyInfo);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isKnownHost(String host) {
        return Shell.Command.user("ssh-keygen", "-F", host)
                .failOnError(false)
                .run()
                .success();
    }

    /**
     * Store private key to ~/.ssh
     *
     * @param keyName    file name of the key to store (like "id_ed25519")
     * @param privateKey private key contents
     * @return Path to the stored file
     */
    public static Path storePrivateKey(String keyName, String privateKey) throws IOException {
        try (Step step = Step.start("Store private key %s".formatted(keyName))) {
            if (privateKey == null || privateKey.isBlank()) {
                step.fail("Private key is empty");
            }
            if (keyName == null || keyName.isBlank()) {
                step.fail("Key name is empty");
            }
            // Creates ~/.ssh if it is missing, because FileUtils.write is given a path inside it.
            Files.createDirectories(SSH_DIR);
            Path keyPath = SSH_DIR.resolve(keyName);
            // The owner gets read and write only, which is 0600. ssh refuses private keys that
            // others can read.
            FileUtils.write(keyPath, privateKey, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            return keyPath;
        }
    }

    /**
     * Store public key to ~/.ssh
     *
     * @param keyName   file name of the key to store (like "id_ed25519.pub")
     * @param publicKey public key contents
     * @return Path to the stored file
     */
    public static Path storePublicKey(String keyName, String publicKey) throws IOException {
        try (Step step = Step.start("Add public key %s".formatted(keyName))) {
            if (keyName == null || keyName.isBlank()) {
                step.fail("Key name is empty");
            }
            if (publicKey == null || publicKey.isBlank()) {
                step.fail("Public key is empty");
            }
            Files.createDirectories(SSH_DIR);
            Path keyPath = SSH_DIR.resolve(keyName);
            // No permissions are given here, so a public key is stored with the default
            // permissions.
            FileUtils.write(keyPath, publicKey);
            return keyPath;
        }
    }
}
