package fi.valnotia.script;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {

    /**
     * The temporary home that the build points user.home and HOME at, created on first use.
     */
    public static Path home() {
        try {
            return Files.createDirectories(Shell.HOME);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Points the clone of nvm's repository, through git's url.insteadOf setting in the home's
     * .gitconfig, at a local git repository made from the stand-in in stubs/nvm.
     */
    public static void useNvmStandIn() {
        Path repository = Path.of("target/nvm-stand-in").toAbsolutePath();
        if (!Files.exists(repository)) {
            Shell.user("cp", "-r", "stubs/nvm", repository.toString());
            Shell.user("git", "-C", repository.toString(), "init", "--quiet");
            Shell.user("git", "-C", repository.toString(), "add", ".");
            Shell.user("git", "-C", repository.toString(), "-c", "user.name=test", "-c", "user.email=test@localhost",
                    "commit", "--quiet", "-m", "nvm stand-in");
        }
        home();
        Shell.user("git", "config", "--global", "url.%s.insteadOf".formatted(repository), "https://github.com/nvm-sh/nvm.git");
    }

    /**
     * The java command of this JVM.
     */
    public static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * A new set-up program: the main method of that class in a JVM of its own, with the tests'
     * class path and home.
     */
    public static Shell.Command program(Class<?> main) {
        return Shell.Command.user(java(), "-Duser.home=" + Shell.HOME, "-cp", System.getProperty("java.class.path"), main.getName());
    }

    /**
     * Runs the action and returns what it printed to System.out, where steps print their lines.
     */
    public static String captureOut(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }

    /**
     * Starts an HTTP server on loopback, on a free port.
     */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static URI uri(HttpServer server, String path) {
        return URI.create("http://127.0.0.1:%d%s".formatted(server.getAddress().getPort(), path));
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The path of a file under src/test/resources.
     */
    public static String resource(String name) {
        return Path.of("src/test/resources", name).toAbsolutePath().toString();
    }

    /**
     * Answers the next dialogs the way a person would, one list of answers a dialog: waits until
     * the modal dialog shows, types the answers into its fields in order and presses OK, or
     * presses Cancel for a null list. The future gives the paragraph text that each dialog
     * showed.
     */
    @SafeVarargs
    public static CompletableFuture<List<String>> answerDialogs(List<String>... answers) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> paragraphs = new ArrayList<>();
            for (List<String> answer : answers) {
                JDialog dialog = waitFor(() -> Arrays.stream(Window.getWindows())
                        .filter(w -> w instanceof JDialog && w.isShowing()).map(JDialog.class::cast).findFirst().orElse(null));
                // JOptionPane clears its answer when its shown event arrives, so a click must come
                // after that event, as a person's would.
                pause(500);
                List<Component> components = components(dialog).toList();
                paragraphs.add(String.join("\n", components.stream()
                        .filter(JTextArea.class::isInstance).map(c -> ((JTextArea) c).getText()).toList()));
                List<JTextField> fields = components.stream().filter(JTextField.class::isInstance).map(JTextField.class::cast).toList();
                List<JButton> buttons = components.stream().filter(JButton.class::isInstance).map(JButton.class::cast).toList();
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        for (int i = 0; answer != null && i < answer.size(); i++) {
                            fields.get(i).setText(answer.get(i));
                        }
                        // JOptionPane puts OK first and Cancel second.
                        buttons.get(answer != null ? 0 : 1).doClick();
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                waitFor(() -> dialog.isShowing() ? null : dialog);
            }
            return paragraphs;
        });
    }

    private static Stream<Component> components(Component component) {
        return component instanceof Container container
                ? Stream.concat(Stream.of(component), Arrays.stream(container.getComponents()).flatMap(TestSupport::components))
                : Stream.of(component);
    }

    private static <T> T waitFor(Supplier<T> condition) {
        for (int i = 0; i < 300; i++) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
            pause(100);
        }
        throw new IllegalStateException("Timed out waiting for a dialog");
    }

    private static void pause(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
