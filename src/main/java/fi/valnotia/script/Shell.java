/*
 * Runs external programs as child processes, either directly or wrapped in sudo, and returns what
 * they print. A `Command` is configured step by step, then `run` opens a `Step` named after the
 * command, starts the process and reads stdout and stderr on pool threads while it feeds stdin.
 * `run` then packs the exit code and output into a `Result`. Two static values are shared by every
 * command: an optional log writer that receives each command header and all text output, and the
 * sudo password, which is asked for once and reused. The static `user` and `sudo` helpers return
 * stdout and throw when the exit code is non-zero.
 */
package fi.valnotia.script;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

public class Shell {

    /**
     * Each running command needs its own reader threads for stdout and stderr, and a cached pool
     * grows to supply them for concurrent commands. The threads are daemons, so a reader still
     * waiting on a pipe does not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        var thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
    });

    public static final Path HOME = Path.of(System.getProperty("user.home"));

    public static final Path BASHRC = HOME.resolve(".bashrc");

    public static final String USER = System.getProperty("user.name");

    /**
     * When set, it receives a header line for each command run and every chunk of text output from
     * any command, flushed after each write.
     */
    private static Writer globalLogWriter;
    
    /**
     * Filled by the first `Command.sudo` call that does not run as root, then reused for every
     * later sudo command in this JVM.
     */
    private static String password;

    public static void setGlobalLogWriter(Writer globalLogWriter) {
        Shell.globalLogWriter = globalLogWriter;
    }

    public static String user(String... command) {
        return user(Arrays.asList(command));
    }

    /**
     * `failOnError` is left at its default of true, so a non-zero exit ends in `Step.fail`, which
     * throws, rather than returning stdout.
     */
    public static String user(List<String> command) {
        return Command.user(command).run().stdout();
    }

    public static String sudo(String... command) {
        return sudo(Arrays.asList(command));
    }

    public static String sudo(List<String> command) {
        return Command.sudo(command).run().stdout();
    }

    /**
     * Decodes with the platform default charset and reads chunks of up to 8192 chars until end of
     * stream, then returns the whole text. Each chunk is echoed to `output` only in debug mode and
     * is written to the global log if one is set. The stream is closed on return.
     */
    private static String readTextStream(InputStream inputStream, PrintStream output) throws IOException {
        var buffer = new char[8192];
        var builder = new StringBuilder();
        try (var reader = new InputStreamReader(new BufferedInputStream(inputStream))) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
                if (Step.DEBUG_ENABLED && output != null) {
                    output.print(new String(buffer, 0, count));
                    output.flush();
                }
                if (globalLogWriter != null) {
                    globalLogWriter.write(buffer, 0, count);
                    globalLogWriter.flush();
                }
            }
        }
        return builder.toString();
    }

    /**
     * Binary output is neither echoed nor logged; all of it is collected in memory.
     */
    private static byte[] readBinaryStream(InputStream inputStream) throws IOException {
        var collector = new ByteArrayOutputStream();
        inputStream.transferTo(collector);
        return collector.toByteArray();
    }

    public static class Command {

        private final List<String> command;

        private final Map<String, String> environment = new LinkedHashMap<>();

        /**
         * Holds at most one stream; repeated calls to `stdin` chain their data into it.
         */
        private Optional<InputStream> stdin = Optional.empty();

        private boolean failOnError = true;
        
        private Path workingDirectory;
        
        private boolean binaryStdout;

        private Command(List<String> command) {
            this.command = command;
        }

        public Command env(String variable, String value) {
            this.environment.put(variable, value);
            return this;
        }

        /**
         * New data is appended after any earlier stdin, and null leaves it unchanged. For example,
         * `stdin("a")` followed by `stdin("b")` gives a `SequenceInputStream` that reads "ab". For
         * sudo commands the password line is already set, so caller data follows it.
         */
        public Command stdin(InputStream data) {
            this.stdin = Stream.concat(this.stdin.stream(), Optional.ofNullable(data).stream())
                .reduce(SequenceInputStream::new);
            return this;
        }

        /**
         * Converted to bytes with the platform default charset.
         */
        public Command stdin(String data) {
            return this.stdin(new ByteArrayInputStream(data.getBytes()));
        }

        public Command failOnError(boolean value) {
            this.failOnError = value;
            return this;
        }
        
        public Command workingDirectory(Path path) {
            this.workingDirectory = path;
            return this;
        }

        public Command binaryStdout(boolean value) {
            this.binaryStdout = value;
            return this;
        }

        /**
         * True only when the first argument is exactly "sudo"; an empty command falls back to "-"
         * and gives false.
         */
        public boolean isSudo() {
            return "sudo".equals(command.stream().findFirst().orElse("-"));
        }

        @Override
        public String toString() {
            var builder = new StringBuilder();
            builder.append(isSudo() ? '#' : '$');
            command.forEach(p -> builder.append(" ").append(p));
            return builder.toString();
        }

        public static Command user(String... command) {
            return user(Arrays.asList(command));
        }

        public static Command user(List<String> command) {
            return new Command(command);
        }

        public static Command sudo(String... command) {
            return sudo(Arrays.asList(command));
        }

        /**
         * When the JVM runs as root the command is returned unwrapped and no password is asked
         * for. Otherwise sudo is given -S so it reads the password from stdin, -k so cached
         * credentials are ignored and the password is always consumed, and an empty -p prompt.
         */
        public static Command sudo(List<String> command) {
            if ("root".equals(System.getProperty("user.name"))) {
                return user(command);
            }

            if (Shell.password == null) {
                Shell.password = Dialog.readPassword("Please input user password for using sudo");
            }

            List<String> parts = new ArrayList<>();
            parts.addAll(List.of("sudo", "-S", "-k", "-p", ""));
            parts.addAll(command);
            // The password line is set as stdin first, so stdin added later by the caller follows
            // it.
            return new Command(parts).stdin(Shell.password + "\n");
        }

       /**
        * The readers are started before stdin is written, so a process that prints while it reads
        * input cannot stall on a full pipe. The stdin stream is then closed, `waitFor` returns the
        * exit code, and the futures are joined for the `Result`.
        */
       public Result run() {
            try (var step = Step.start(this.toString())) { 
                ProcessBuilder builder = new ProcessBuilder();
                builder.command(command);
                builder.environment().putAll(environment);
                if (workingDirectory != null) {
                    builder.directory(workingDirectory.toFile());
                }
                if (Shell.globalLogWriter != null) {
                    Shell.globalLogWriter.write("\n\n%s Running command: %s\n".formatted(LocalDateTime.now(), this));
                }

                Process process = builder.start();

                // Exactly one of the two stdout futures reads the pipe; the other is already
                // complete with null, so `Result` gets null in the unused slot.
                Future<String> futureStdoutText = binaryStdout ? CompletableFuture.completedFuture(null) : EXECUTOR.submit(() -> readTextStream(process.getInputStream(), System.out));
                Future<byte[]> futureStdoutBytes = binaryStdout ? EXECUTOR.submit(() -> readBinaryStream(process.getInputStream())) : CompletableFuture.completedFuture(null);
                Future<String> futureStderr = EXECUTOR.submit(() -> readTextStream(process.getErrorStream(), System.err));

                if (stdin.isPresent()) {
                    // Closing the stream after the transfer sends end of file; a program that
                    // reads stdin to the end would otherwise wait forever.
                    try (var out = new BufferedOutputStream(process.getOutputStream())) {
                        stdin.get().transferTo(out);
                    }
                }

                int exitValue = process.waitFor();
                Result result = new Result(exitValue, futureStdoutBytes.get(), futureStdoutText.get(), futureStderr.get());

                // `step.fail` throws, so a failed result is never returned. Outside debug mode the
                // output was not echoed while running, so it is printed here.
                if (failOnError && !result.success()) {
                    if (Step.DEBUG_ENABLED) {
                        step.fail("FAILED");
                    } else {
                        step.fail("STDOUT:\n%s\nSTDERR:\n%s".formatted(binaryStdout ? "(binary data)" : result.stdout(), result.stderr()));
                    }
                }
                return result;
            } catch (IOException | ExecutionException e) {
                throw new RuntimeException("Failed executing a command", e);
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while executing a command", e);
            }
        }

        /**
         * Runs `run` on the shared pool. Any `RuntimeException`, including the one thrown by a
         * failed step, completes the future exceptionally instead of being lost on the pool
         * thread.
         */
        public Future<Result> runAsync() {
            CompletableFuture<Result> result = new CompletableFuture<>();
            EXECUTOR.submit(() -> {
                try {
                    result.complete(run());
                } catch (RuntimeException e) {
                    result.completeExceptionally(e);
                }
            });
            return result;
        }
    }

    /**
     * Depending on the command's `binaryStdout` setting, only one of `binaryStdout` and `stdout`
     * is non-null.
     */
    public static record Result(int exitValue, byte[] binaryStdout, String stdout, String stderr) {
        public boolean success() {
            return this.exitValue == 0;
        }
    }

}
