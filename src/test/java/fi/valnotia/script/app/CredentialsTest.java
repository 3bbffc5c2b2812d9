/*
 * Tests Maven and npm credential setup against a loopback HTTP server. The server answers 200
 * "pong" only to the Basic header for user and PASSWORD or to the Bearer npm-token header, and 401
 * to anything else. Each setup call asks in a dialog and, after a rejected answer, asks again with
 * the server's error shown. It stores what passed and, on a later call, skips without any dialog
 * while the stored value still passes the ping. Both tests share one server, started before all
 * tests and stopped after them.
 */
package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.answerDialogs;
import static fi.valnotia.script.TestSupport.captureOut;
import static fi.valnotia.script.TestSupport.home;
import static fi.valnotia.script.TestSupport.respond;
import static fi.valnotia.script.TestSupport.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import fi.valnotia.script.Shell;
import fi.valnotia.script.TestSupport;

/**
 * Maven and npm credentials, asked in a dialog and checked against a ping server on loopback.
 * Needs a display.
 */
class CredentialsTest {

    /**
     * Spaces and both kinds of quote check that the password survives being stored in .bashrc and
     * read back by bash.
     */
    private static final String PASSWORD = "se cr'et \"pass\"";

    /**
     * Basic scheme: the Base64 of "user:" followed by the password, the only username and password
     * pair the server accepts.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString(("user:" + PASSWORD).getBytes());

    private static final String BEARER = "Bearer npm-token";

    static HttpServer server;

    @BeforeAll
    static void servePing() throws Exception {
        server = TestSupport.serve(exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // A missing header or any other value gets the 401 that the retry dialogs show.
            boolean valid = BASIC.equals(authorization) || BEARER.equals(authorization);
            respond(exchange, valid ? 200 : 401, (valid ? "pong" : "Unauthorized").getBytes());
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void mavenAsksAgainAfterErrorAndStoresPersonalVariables() throws Exception {
        // Removing .bashrc means the variables read later can only come from this run.
        Files.deleteIfExists(home().resolve(".bashrc"));
        // One answer list per dialog round: the first round fails with 401, the second passes.
        var dialogs = answerDialogs(List.of("user", "wrong"), List.of("user", PASSWORD));
        Maven.setupMavenCredentials(Maven.repo("nexus", uri(server, "/ping")));
        // The first round shows no message, and the second shows the error from the rejected ping.
        assertEquals("", dialogs.get().get(0));
        assertEquals("Error: 401 Unauthorized", dialogs.get().get(1));

        // A fresh bash sources .bashrc to prove the variables persist under the repo name in upper
        // case. HOME points ~ at the test home. printf %s adds no newline, so the comparison is
        // exact.
        String seen = Shell.Command.user("bash", "-c", ". ~/.bashrc; printf %s \"$NEXUS_MAVEN_USERNAME:$NEXUS_MAVEN_PASSWORD\"")
                .env("HOME", Shell.HOME.toString()).run().stdout();
        assertEquals("user:" + PASSWORD, seen);
        // Credentials stored from the run above still pass, so this call must skip instead of
        // waiting on a dialog.
        assertTrue(skipsWithoutDialog(() -> Maven.setupMavenCredentials(Maven.repo("nexus", uri(server, "/ping"))))
                .contains("SKIPPED: Already valid"));
    }

    @Test
    void npmAsksAgainAfterErrorAndStoresToken() throws Exception {
        Path npmrc = home().resolve(".npmrc");
        // An existing line must survive everything that follows.
        Files.writeString(npmrc, "fund=false\n");
        var repo = Npm.repo("valnotia", uri(server, "/npm"), uri(server, "/ping"));
        // A null answer list acts as a cancelled dialog.
        answerDialogs((List<String>) null);
        assertThrows(RuntimeException.class, () -> Npm.setupCredentials(repo), "Cancel fails");
        // Cancelling leaves .npmrc exactly as it was.
        assertEquals("fund=false\n", Files.readString(npmrc));

        var dialogs = answerDialogs(List.of("wrong-token"), List.of("npm-token"));
        Npm.setupCredentials(repo);
        // The second round shows the error that the wrong token caused.
        assertEquals("Error: 401 Unauthorized", dialogs.get().get(1));

        String content = Files.readString(npmrc);
        // The config block goes after the existing content and starts with a marker line.
        assertTrue(content.startsWith("fund=false\n# >>> valnotia config >>>\n"), content);
        assertTrue(content.contains("valnotia:registry=%s/\n//127.0.0.1/npm/:_authToken=npm-token\n".formatted(repo.registryUrl())), content);
        assertTrue(skipsWithoutDialog(() -> Npm.setupCredentials(repo)).contains("SKIPPED: .npmrc exists with valid token"));
    }

    /**
     * A dialog would wait for an answer that never comes, so the call must end in time.
     */
    private static String skipsWithoutDialog(Runnable job) {
        // The preemptive timeout runs the job on another thread and gives up after 20 seconds, so
        // a stuck dialog fails the test rather than hanging it.
        return assertTimeoutPreemptively(Duration.ofSeconds(20), () -> captureOut(job));
    }
}
