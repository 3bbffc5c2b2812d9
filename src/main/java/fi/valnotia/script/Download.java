package fi.valnotia.script;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Downloads over HTTP. Redirects are followed, and any final status but 200 fails the step.
 */
public class Download {

    public static byte[] contentBytes(URI uri) {
        return get(uri, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * The temporary file's name ends with the URL's last path segment, for example
     * "/tmp/download-123-tool_1.0_amd64.deb", so apt-get takes it as a package file.
     */
    public static Path intoTempFile(URI uri) {
        try {
            Path file = Files.createTempFile("download-", "-" + Path.of(uri.getPath()).getFileName());
            return get(uri, HttpResponse.BodyHandlers.ofFile(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T get(URI uri, HttpResponse.BodyHandler<T> bodyHandler) {
        try (var step = Step.start("Download %s".formatted(uri));
             var client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
            HttpResponse<T> response = client.send(HttpRequest.newBuilder(uri).GET().build(), bodyHandler);
            if (response.statusCode() != 200) {
                step.fail("HTTP status %d from %s".formatted(response.statusCode(), uri));
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while downloading %s".formatted(uri), e);
        }
    }
}
