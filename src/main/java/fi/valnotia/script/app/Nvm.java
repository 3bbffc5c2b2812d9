package fi.valnotia.script.app;

import fi.valnotia.script.FileUtils;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Node Version Manager (NVM) for managing multiple Node.js versions.
 * <p>
 * This utility class provides methods for installing and using specific Node.js versions
 * defined in .nvmrc files. Operations are idempotent where possible.
 * <p>
 * Example usage:
 * <pre>{@code
 * // From .nvmrc
 * Nvm.Node node = Nvm.use(Path.of("."));
 * node.npm("ci");
 *
 * // Specific version
 * Nvm.Node node = Nvm.use("v20");
 * node.command("--version").run();
 * }</pre>
 */
public class Nvm {

    private static final String REPOSITORY_URL = "https://github.com/nvm-sh/nvm.git";
    /**
     * In the written file, "\\." becomes "\.". The backslash makes bash use the builtin "." rather
     * than any alias with that name.
     */
    private static final String CONFIG = """
            export NVM_DIR="$HOME/.nvm"
            [ -s "$NVM_DIR/nvm.sh" ] && \\. "$NVM_DIR/nvm.sh"  # This loads nvm
            [ -s "$NVM_DIR/bash_completion" ] && \\. "$NVM_DIR/bash_completion"
            """;

    /**
     * Use version from .nvmrc file.
     *
     * @param workingDirectory directory containing .nvmrc
     * @return Node configured for the version specified in .nvmrc
     */
    public static Node use(Path workingDirectory) {
        // A null version means the version is read from the nearest .nvmrc.
        return use(workingDirectory, null);
    }

    /**
     * Use specific Node.js version.
     *
     * @param version Node.js version (e.g. "v20", "v18.17.0")
     * @return Node configured with the specified version
     */
    public static Node use(String version) {
        return use(Path.of("."), version);
    }

    /**
     * Use specific version or version from .nvmrc.
     *
     * @param workingDirectory directory for version resolution and npm execution
     * @param version          Node.js version or null to use .nvmrc
     * @return Node configured for the specified or resolved version
     */
    public static Node use(Path workingDirectory, String version) {
        try (Step step = Step.start("Nvm: use version %s".formatted(version))) {
            if (workingDirectory == null || !Files.isDirectory(workingDirectory)) {
                step.fail("Invalid working directory '%s'".formatted(workingDirectory));
            }
            install();

            version = (version != null) ? version : getVersionFromNvmRc(workingDirectory);
            // "nvm version" prints the installed version that matches the request, or "N/A" when
            // none matches.
            String exactVersion = command("version", version).stdout().trim();

            if ("N/A".equalsIgnoreCase(exactVersion)) {
                // After installing, the version is resolved again to get the full name, for
                // example "v20" becomes a full "v20.x.y", which names the directory below.
                if (!command("install", version).success()) {
                    step.fail("Could not find npm version %s".formatted(version));
                }
                exactVersion = command("version", version).stdout().trim();
            }
            // For example, this gives ~/.nvm/versions/node/v20.x.y/bin.
            Path result = Shell.HOME.resolve(".nvm/versions/node").resolve(exactVersion).resolve("bin");
            if (!Files.isDirectory(result)) {
                step.fail("Could not find the npm directory for version %s (%s)".formatted(exactVersion, result));
            }
            return new Node(result, workingDirectory);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getVersionFromNvmRc(Path workingDirectory) throws IOException {
        // Throws NoSuchElementException when no .nvmrc exists in the directory or any of its
        // parents.
        Path nvmRc = resolveNvmrc(workingDirectory.toAbsolutePath()).orElseThrow();
        return Files.readString(nvmRc).trim();
    }

    private static Optional<Path> resolveNvmrc(Path workingDirectory) {
        // getParent walks only the path's own name elements, so the caller passes an absolute
        // path and every parent up to the root is checked.
        while (workingDirectory != null) {
            if (Files.exists(workingDirectory.resolve(".nvmrc"))) {
                return Optional.of(workingDirectory.resolve(".nvmrc"));
            }
            workingDirectory = workingDirectory.getParent();
        }
        return Optional.empty();
    }

    /**
     * Install NVM if not already installed.
     */
    public static void install() {
        try (Step step = Step.start("Nvm: install")) {
            Path targetDir = Shell.HOME.resolve(".nvm");
            // Only the presence of ~/.nvm is checked. The .bashrc block is not written again if
            // the directory already exists.
            if (Files.exists(targetDir)) {
                step.skip("Already installed");
                return;
            }
            Git.clone(REPOSITORY_URL, targetDir);
            try {
                FileUtils.writeShellBlock(Shell.BASHRC, "NVM", CONFIG);
            } catch (RuntimeException e) {
                step.fail("Could not write configuration", e);
            }
        }
    }

    /**
     * Each argument is wrapped in single quotes for bash -c, for example ("version", "v20")
     * becomes "'version' 'v20'". A single quote inside an argument cannot be escaped this way, so
     * such arguments are rejected.
     */
    private static Shell.Result command(String... args) {
        String escaped = Arrays.stream(args)
                .map("'%s'"::formatted)
                .collect(Collectors.joining(" "));
        try (Step step = Step.start("npm %s".formatted(escaped))) {
            if (Arrays.stream(args).anyMatch(c -> c.contains("'"))) {
                throw new IllegalArgumentException("Nvm command contains ', which is not supported");
            }
            // nvm is a shell function, so nvm.sh must be sourced in the same bash process that
            // runs it. failOnError(false) leaves it to callers to check success() and stdout().
            return Shell.Command.user("bash", "-c", "export NVM_DIR=$HOME/.nvm; source $NVM_DIR/nvm.sh; nvm %s".formatted(escaped))
                    .failOnError(false)
                    .run();
        }
    }

    /**
     * Node.js runtime configuration.
     * <p>
     * Provides methods for executing Node.js and npm commands with the configured version.
     *
     * @param bin              directory containing node and npm executables
     * @param workingDirectory default working directory for commands
     */
    public record Node(Path bin, Path workingDirectory) {

        /**
         * Create Node.js command.
         *
         * @param arguments arguments to pass to node
         * @return Shell.Command for execution
         */
        public Shell.Command command(String... arguments) {
            return command(Arrays.asList(arguments));
        }

        /**
         * Create Node.js command.
         *
         * @param arguments arguments to pass to node
         * @return Shell.Command for execution
         */
        public Shell.Command command(List<String> arguments) {
            List<String> fullCommand = new ArrayList<>();
            fullCommand.add(bin().resolve("node").toString());
            fullCommand.addAll(arguments);
            return shellCommand(fullCommand);
        }

        /**
         * Create shell command with Node.js in PATH.
         *
         * @param command command and arguments
         * @return Shell.Command with configured PATH
         */
        public Shell.Command shellCommand(String... command) {
            return shellCommand(Arrays.asList(command));
        }

        /**
         * Create shell command with Node.js in PATH.
         *
         * @param command command and arguments
         * @return Shell.Command with configured PATH
         */
        public Shell.Command shellCommand(List<String> command) {
            try (Step step = Step.start("Node: %s".formatted(command))) {
                return Shell.Command.user(command)
                        .workingDirectory(workingDirectory)
                        .env("PATH", "%s:%s".formatted(bin(), System.getenv("PATH")));
            }
        }

        /**
         * Run npm command.
         *
         * @param arguments arguments to pass to npm
         */
        public void npm(String... arguments) {
            npm(Arrays.asList(arguments));
        }

        /**
         * Run npm command.
         *
         * @param arguments arguments to pass to npm
         */
        public void npm(List<String> arguments) {
            try (Step step = Step.start("Npm: %s".formatted(String.join(" ", arguments)))) {
                List<String> fullCommand = new ArrayList<>(arguments.size() + 1);
                fullCommand.add(bin().resolve("npm").toString());
                fullCommand.addAll(arguments);
                // command() puts node in front, so this runs "node <bin>/npm ..." and npm runs
                // under the selected node version.
                command(fullCommand).run();
            }
        }
    }
}
