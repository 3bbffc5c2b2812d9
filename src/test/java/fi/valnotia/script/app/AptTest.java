/*
 * Exercises Apt as root on a real system: installing, skipping and purging a Debian package,
 * installing a .deb downloaded through a redirect, and adding a signed source to install from. A
 * script builds the repository once, and all tests share one loopback server that serves it. Each
 * test removes what it installed in finally.
 */
package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.captureOut;
import static fi.valnotia.script.TestSupport.resource;
import static fi.valnotia.script.TestSupport.respond;
import static fi.valnotia.script.TestSupport.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import fi.valnotia.script.Shell;
import fi.valnotia.script.TestSupport;

/**
 * Runs as root against Debian's packages and a signed repository that it serves on loopback.
 */
class AptTest {

    private static final String PACKAGE = "valnotia-test-hello";

    @TempDir
    static Path repository;

    static HttpServer server;

    @BeforeAll
    static void serveRepository() throws Exception {
        // The script builds the repository files into the temporary directory before the server
        // serves them.
        Shell.user("bash", resource("make-apt-repo.sh"), repository.toString());
        // "/redirect/NAME" redirects to "/NAME", as release downloads do.
        server = TestSupport.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Dropping the leading slash makes the request path resolve inside the repository, so
            // "/key.asc" maps to repository/key.asc.
            Path file = repository.resolve(path.substring(1));
            if (path.startsWith("/redirect/")) {
                exchange.getResponseHeaders().add("Location", path.substring("/redirect".length()));
                // respond sends an empty body with length -1, which means no body.
                respond(exchange, 302, new byte[0]);
            } else if (Files.isRegularFile(file)) {
                respond(exchange, 200, Files.readAllBytes(file));
            } else {
                respond(exchange, 404, "Not found".getBytes());
            }
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void installsSkipsAndPurgesDebianPackage() {
        // The test starts without tree, so the first install really installs it.
        assertFalse(Apt.isInstalled("tree"));
        try {
            Apt.install("tree");
            assertTrue(Apt.isInstalled("tree"));
            assertTrue(captureOut(() -> Apt.install("tree")).contains("SKIPPED: Already installed"));
        } finally {
            // Purging in finally leaves the system as it was found, even when an assertion fails.
            Apt.purge("tree");
        }
        assertFalse(Apt.isInstalled("tree"));
    }

    @Test
    void installsDebDownloadedThroughRedirect() {
        try {
            Apt.installFromUrl(uri(server, "/redirect/valnotia-test-hello_1.0_all.deb"));
            assertTrue(Apt.isInstalled(PACKAGE));
        } finally {
            Apt.purge(PACKAGE);
        }
        // The server answers 404 for this path, so the download step fails and throws.
        assertThrows(RuntimeException.class, () -> Apt.installFromUrl(uri(server, "/missing_1.0_all.deb")));
    }

    @Test
    void addsSignedSourceAndInstallsFromIt() throws Exception {
        Path keyring = Path.of("/etc/apt/keyrings/valnotia-test.gpg");
        Path sources = Path.of("/etc/apt/sources.list.d/valnotia-test.sources");
        try {
            Apt.addSource(Apt.Source.builder("valnotia-test", uri(server, "/"), "/", "")
                    .setSignedBy("valnotia-test.gpg", uri(server, "/key.asc"))
                    .build());
            // The key is stored as a keyring owned by root:root with mode 644.
            assertEquals("root:root 644", Shell.user("stat", "-c", "%U:%G %a", keyring.toString()).trim());
            assertTrue(Files.readString(sources).contains("Architectures: %s\nSigned-By: %s\n".formatted(Apt.getArchitecture(), keyring)));
            // Only update fetches the new source's package lists, so install needs it first.
            Apt.update();
            Apt.install(PACKAGE);
            assertTrue(Apt.isInstalled(PACKAGE));
        } finally {
            Apt.purge(PACKAGE);
            Files.deleteIfExists(sources);
            Files.deleteIfExists(keyring);
            // Updating again after deleting the files drops the test source from apt's lists.
            Apt.update();
        }
    }
}
