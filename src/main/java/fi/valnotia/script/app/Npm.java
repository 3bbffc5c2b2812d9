package fi.valnotia.script.app;

import fi.valnotia.script.Dialog;
import fi.valnotia.script.FileUtils;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NPM package manager.
 * <p>
 * This utility class provides methods for NPM credential management and
 * other NPM operations. All operations are idempotent and will skip if
 * resources already exist.
 * <p>
 * Example usage:
 * <pre>{@code
 * Npm.setupCredentials(Npm.repo("github_packages", URI.create("https://npm.pkg.github.com"), URI.create("https://npm.pkg.github.com/ping")));
 * }</pre>
 */
public class Npm {

    private static final Duration VALIDATION_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Sets up NPM bash completion.
     */
    public static void setupBashCompletion() {
        try (Step step = Step.start("Setup NPM bash completion")) {
            // The block sources the output of "npm completion" at shell startup, so npm must
            // already be on PATH when .bashrc runs.
            FileUtils.writeShellBlock(Shell.BASHRC,
                    "NPM bash completion",
                    "source <(npm completion)\n");
        }
    }

    /**
     * Setup NPM credentials for a repository.
     * <p>
     * Skips if a valid token already exists in ~/.npmrc for the registry.
     * Validates token against the registry ping endpoint before storing.
     *
     * @param repo repository configuration containing registry URL and token info
     */
    public static void setupCredentials(Repo repo) {
        try (Step step = Step.start("Setup NPM credentials")) {
            Path npmrc = Shell.HOME.resolve(".npmrc");

            // Only the token found for this registry's host is checked. Any other content in
            // .npmrc does not matter here.
            if (hasValidNpmToken(repo, npmrc)) {
                step.skip(".npmrc exists with valid token");
                return;
            }

            String token = readAndValidateNpmToken(repo);
            FileUtils.writeShellBlock(npmrc, "%s config".formatted(repo.name),
                    """
                            %s:registry=%s/
                            //%s/:_authToken=%s
                            always-auth=true
                            """.formatted(
                            repo.name,
                            repo.registryUrl,
                            repo.registryUrl.getHost() + repo.registryUrl.getPath().replaceAll("/$", ""),
                            token));
        }
    }

    /**
     * Loops until the ping answers exactly 200. Other statuses and IO errors are shown in the next
     * dialog.
     */
    private static String readAndValidateNpmToken(Repo repo) {
        Optional<String> errorInfo = Optional.empty();
        while (true) {
            Dialog dialog = new Dialog("NPM credentials (%s)".formatted(repo.name));
            // A new field instance is made on each pass, and the result map is read with that same
            // instance.
            Dialog.DialogTextField tokenField = Dialog.passwordField("NPM token");
            dialog.add(tokenField);
            errorInfo
                    .map("Error: %s"::formatted)
                    .map(Dialog::paragraph)
                    .ifPresent(dialog::add);

            String token = dialog.show().get(tokenField);
            try {
                HttpResponse<String> validationResponse = validateNpmToken(repo, token);
                if (validationResponse.statusCode() == 200) {
                    return token;
                } else {
                    errorInfo = Optional.of("%s %s".formatted(validationResponse.statusCode(), validationResponse.body()));
                }
            } catch (IOException e) {
                errorInfo = Optional.of(e.toString());
            }
        }
    }

    private static HttpResponse<String> validateNpmToken(Repo repo, String token) throws IOException {
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(VALIDATION_TIMEOUT)
                .build()) {
            // Validate token against the ping endpoint
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(repo.pingUrl)
                    .header("Authorization", "Bearer " + token)
                    .timeout(VALIDATION_TIMEOUT)
                    .GET()
                    .build();

            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("NPM token validation interrupted", e);
        }
    }

    private static boolean hasValidNpmToken(Repo repo, Path npmrc) {
        Optional<String> existingToken = readExistingNpmToken(repo, npmrc);
        if (existingToken.isEmpty()) {
            return false;
        }

        try {
            return validateNpmToken(repo, existingToken.get()).statusCode() == 200;
        } catch (IOException ignore) {
            return false;
        }
    }

    private static Optional<String> readExistingNpmToken(Repo repo, Path npmrcPath) {
        try {
            if (!Files.exists(npmrcPath)) {
                return Optional.empty();
            }

            String content = Files.readString(npmrcPath);
            // Look for registry-specific auth token
            String quotedHost = Pattern.quote(repo.registryUrl.getHost());
            // Matches by host only, so a token for any path on the same host is accepted. ".+"
            // needs at least one character after the host, such as "/". The first match in the
            // file wins, and the token ends at the first whitespace. For
            // "//npm.pkg.github.com/:_authToken=abc" it captures "abc".
            Pattern pattern = Pattern.compile("//%s.+:_authToken=([^\\s]+)".formatted(quotedHost));
            Matcher matcher = pattern.matcher(content);

            if (matcher.find()) {
                return Optional.of(matcher.group(1));
            }
            return Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Creates a new NPM repository configuration.
     *
     * @param name         name used in the .npmrc file (e.g., github_packages)
     * @param registryUrl  registry URL (e.g., https://npm.pkg.github.com)
     * @param pingUrl      URL for token validation
     */
    public static Repo repo(String name, URI registryUrl, URI pingUrl) {
        return new Repo(name, registryUrl, pingUrl);
    }

    /**
     * Represents an NPM registry configuration.
     *
     * @param name          name used in the .npmrc file (e.g., github_packages)
     * @param registryUrl   registry URL (e.g., https://npm.pkg.github.com)
     * @param pingUrl       URL for token validation
     */
    public record Repo(
            String name,
            URI registryUrl,
            URI pingUrl) {
    }
}
