/*
 * Prepares Maven access for a repository: it copies a given settings file into the user's .m2
 * directory and keeps repository credentials in personal environment variables.
 * setupMavenCredentials first reads the existing variables and checks them with an authenticated
 * GET to the repository's ping URL. Only when that check fails does it loop on a dialog until the
 * entered credentials get a 200, and then it writes them. Reading and writing derive the same
 * variable names from the repository name through Repo's key helpers.
 */
package fi.valnotia.script.app;

import fi.valnotia.script.Dialog;
import fi.valnotia.script.Environment;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.SequencedMap;

/**
 * Maven package manager.
 * <p>
 * This utility class provides methods for Maven credentials management.
 * All operations are idempotent and will skip if resources already exist.
 * <p>
 * Example usage:
 * <pre>{@code
 * Maven.setupMavenCredentials(Maven.repo("internal", pingUrl));
 * }</pre>
 */
public class Maven {

    // Dialog fields used for credential reading dialogs
    private static final Dialog.DialogTextField DIALOG_FIELD_USERNAME = Dialog.textField("username");
    private static final Dialog.DialogTextField DIALOG_FIELD_PASSWORD = Dialog.passwordField("password");

    private static final String SUFFIX_USERNAME = "USERNAME";
    private static final String SUFFIX_PASSWORD = "PASSWORD";

    /**
     * Bounds both the connection attempt and the wait for each validation response.
     */
    private static final Duration VALIDATION_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Write the settings the given xml file, to the maven user
     * settings file (".m2/settings.xml")
     *
     * @param source XML file to read as a source
     */
    public static void writeSettings(Path source) throws IOException {
        try (Step step = Step.start("Maven: write settings")) {
            Path mavenSettingsPath = Shell.HOME.resolve(".m2/settings.xml");
            // Files.copy fails if .m2 does not exist yet, so the directory is created first; an
            // existing settings.xml is replaced.
            Files.createDirectories(mavenSettingsPath.getParent());
            Files.copy(source, mavenSettingsPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Setup Maven credentials for the specified repository.
     * <p>
     * Stores credentials as personal environment variables. Skips if
     * credentials are already configured and valid.
     *
     * @param repo repository configuration
     */
    public static void setupMavenCredentials(Repo repo) {
        try (Step step = Step.start("Setup Maven credentials for %s".formatted(repo.name))) {
            // Stored credentials are re-checked against the ping URL rather than only checked for
            // presence, so stale values lead to a new prompt.
            if (hasValidCredentials(repo)) {
                step.skip("Already valid");
                return;
            }

            // Returns only after the ping URL accepts the entered credentials.
            Credentials credentials = readAndValidateCredentials(repo);
            setCredentials(repo, credentials);
        }
    }

    private static Credentials readAndValidateCredentials(Repo repo) {
        Optional<String> errorInfo = Optional.empty();
        // The loop exits only on a 200 response or an interrupt; every other outcome becomes the
        // error shown in the next dialog.
        while (true) {
            // The dialog is rebuilt on each pass, so it shows at most the latest error. The shared
            // static fields serve as keys into the result map.
            Dialog dialog = new Dialog("Maven credentials: %s".formatted(repo.name))
                    .add(DIALOG_FIELD_USERNAME)
                    .add(DIALOG_FIELD_PASSWORD);
            errorInfo
                    .map("Error: %s"::formatted)
                    .map(Dialog::paragraph)
                    .ifPresent(dialog::add);

            SequencedMap<Dialog.DialogEntry, String> dialogResult = dialog.show();
            Credentials credentials = new Credentials(
                    dialogResult.get(DIALOG_FIELD_USERNAME),
                    dialogResult.get(DIALOG_FIELD_PASSWORD));
            try {
                HttpResponse<String> validationResponse = validateCredentials(credentials, repo.pingUrl);
                // Only exactly 200 counts as valid, so a 401 is shown as "Error: 401 " followed by
                // the response body.
                if (validationResponse.statusCode() == 200) {
                    return credentials;
                } else {
                    errorInfo = Optional.of("%s %s".formatted(validationResponse.statusCode(), validationResponse.body()));
                }
            } catch (IOException e) {
                // A network failure is shown to the user as the exception text and does not abort
                // the setup.
                errorInfo = Optional.of(e.toString());
            }
        }
    }

    private static HttpResponse<String> validateCredentials(Credentials credentials, URI repoPingUrl)
            throws IOException {
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(VALIDATION_TIMEOUT)
                .build()) {
            // HTTP Basic auth base64-encodes "username:password"; getBytes() uses the platform
            // default charset.
            String authHeader = "Basic " + Base64.getEncoder()
                    .encodeToString((credentials.username + ":" + credentials.password).getBytes());

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(repoPingUrl)
                    .header("Authorization", authHeader)
                    .timeout(VALIDATION_TIMEOUT)
                    .GET()
                    .build();

            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and throws an unchecked exception, so callers that catch
            // IOException do not swallow the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Credential validation interrupted", e);
        }
    }

    private static boolean hasValidCredentials(Repo repo) {
        Optional<Credentials> existingCredentials = readExistingCredentials(repo);
        if (existingCredentials.isEmpty()) {
            return false;
        }

        try {
            return validateCredentials(existingCredentials.get(), repo.pingUrl).statusCode() == 200;
        } catch (IOException ignore) {
            return false;
        }
    }

    private static Optional<Credentials> readExistingCredentials(Repo repo) {
        Optional<String> username = Environment.getPersonalVariable(repo.usernameVariable());
        Optional<String> password = Environment.getPersonalVariable(repo.passwordVariable());
        // Both variables must be present; a username without a password is treated as no
        // credentials.
        if (username.isEmpty() || password.isEmpty()) {
            return Optional.empty();

        } else {
            return Optional.of(new Credentials(username.get(), password.get()));
        }
    }

    private static void setCredentials(Repo repo, Credentials credentials) {
        Environment.setPersonalVariable(repo.usernameVariable(), credentials.username);
        Environment.setPersonalVariable(repo.passwordVariable(), credentials.password);
    }

    /**
     * Creates a new Maven repository configuration.
     */
    public static Repo repo(String name, URI pingUrl) {
        return new Repo(name, pingUrl);
    }

    /**
     * Represents a Maven repository configuration.
     */
    public record Repo(
            String name,
            URI pingUrl) {

        private String usernameVariable() {
            return createVariableKey(SUFFIX_USERNAME);
        }

        private String passwordVariable() {
            return createVariableKey(SUFFIX_PASSWORD);
        }

        /**
         * Any character outside A–Z and underscore becomes an underscore after upper-casing, for
         * example "my-repo" gives MY_REPO_MAVEN_USERNAME and "repo2" gives REPO__MAVEN_USERNAME,
         * so different names can map to the same key.
         */
        private String createVariableKey(String suffix) {
            return "%s_MAVEN_%s"
                    .formatted(name, suffix)
                    .toUpperCase()
                    .replaceAll("[^A-Z_]", "_");
        }
    }

    private record Credentials(
            String username,
            String password) {
    }
}
