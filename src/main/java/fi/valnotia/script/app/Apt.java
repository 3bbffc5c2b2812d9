/*
 * Manages apt packages and package sources by running `dpkg`, `dpkg-query`, `gpg` and `apt-get`
 * through `Shell`, each action inside a `Step`. `install` checks every package with `dpkg-query`
 * and updates the package lists only when some are missing, then installs just those. `addSource`
 * can first download a signing key, convert it with `gpg` and write it under /etc/apt/keyrings. It
 * then writes a deb822 `.sources` file whose Signed-By line points at that keyring. `Source` and
 * its `Builder` carry the repository settings.
 */
package fi.valnotia.script.app;

import fi.valnotia.script.Download;
import fi.valnotia.script.FileUtils;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;
import fi.valnotia.script.system.Debian;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Apt {

    public static void install(String... packageNames) {
        Apt.install(Arrays.asList(packageNames));
    }

    public static void install(List<String> packageNames) {
        try (var step = Step.start("Install %s".formatted(String.join(", ", packageNames)))) {
            // Runs one `dpkg-query` per package and keeps the caller's order.
            List<String> uninstalled = packageNames.stream().filter(Predicate.not(Apt::isInstalled)).toList();
            if (uninstalled.isEmpty()) {
                step.skip("Already installed");
                return;
            }

            // The package lists are refreshed before each install that has work to do, so packages
            // from newly added sources can be found.
            update();
            Shell.sudo(Stream.concat(Stream.of("apt-get", "install", "-y"), uninstalled.stream()).toList());
        }
    }

    public static void installFromUrl(URI uri) {
        try (var step = Step.start("Install deb from %s".formatted(uri))) {
            var debPath = Download.intoTempFile(uri);
            // The downloaded file's path is passed to `install` as the package name, and apt-get
            // installs it from that local file.
            Apt.install(debPath.toString());
        }
    }

    public static void purge(String... packageNames) {
        try (var step = Step.start("Purge %s".formatted(String.join(", ", packageNames)))) {
            Shell.sudo(Stream.concat(Stream.of("apt-get", "purge", "-y"), Arrays.stream(packageNames)).toList());
        }
    }

    public static void update() {
        try (var step = Step.start("Update package lists")) {
            Shell.sudo("apt-get", "update");
        }
    }

    public static boolean isInstalled(String packageName) {
        // `failOnError` is off because `dpkg-query` exits non-zero for unknown packages. The
        // format prints only the status word, and the result is compared untrimmed with
        // "installed".
        var result = Shell.Command.user("dpkg-query", "--show", "--showformat=${db:Status-Status}", packageName).failOnError(false).run(); 
        return result.success() && "installed".equals(result.stdout());
    }
    
    private static Path addPublicKey(String keyringName, URI url) {
        // `gpg` is needed for the `--dearmor` step below.
        Apt.install("gpg");

        byte[] pubKeyBytes = Download.contentBytes(url);
        // Turns the downloaded armored key into binary keyring bytes, so stdout is read as bytes
        // instead of text.
        byte[] dearmoredPubkey = Shell.Command.user("gpg", "--dearmor")
            .stdin(new ByteArrayInputStream(pubKeyBytes))
            .binaryStdout(true)
            .run().binaryStdout();
        
        Path keyringFile = Path.of("/etc/apt/keyrings", keyringName);
        FileUtils.sudoWrite(keyringFile.toString(), dearmoredPubkey, "root:root", "644");
        return keyringFile;
    }

    public static String getArchitecture() {
        return Shell.user("dpkg", "--print-architecture").trim();
    }

    /**
     * The file is named after the identifier, so adding the same source again overwrites it.
     */
    public static void addSource(Source source) {
        try (var step = Step.start("APT: add source %s".formatted(source.identifier()))) {
            Path keyringFile = null;
            // The key is added only when both the keyring name and the key URI are set; otherwise
            // the file has no Signed-By line.
            if (source.keyringName() != null && source.publicKeyUri() != null) {
                keyringFile = addPublicKey(source.keyringName(), source.publicKeyUri());
            }

            var builder = new StringBuilder();
            builder.append("### THIS FILE IS AUTOMATICALLY CONFIGURED ###\n");
            builder.append("Types: deb\n");
            builder.append("URIs: ").append(source.uri()).append("\n");
            builder.append("Suites: ").append(source.suites().stream().collect(Collectors.joining(" "))).append("\n");
            builder.append("Components: ").append(source.components().stream().collect(Collectors.joining(" "))).append("\n");
            // Uses this machine's architecture as printed by dpkg, for example "amd64".
            builder.append("Architectures: ").append(getArchitecture()).append("\n");
            if (keyringFile != null) {
                builder.append("Signed-By: ").append(keyringFile).append("\n");
            }
            FileUtils.sudoWrite("/etc/apt/sources.list.d/%s.sources".formatted(source.identifier()), builder.toString(), "root:root", "644");
        }
    }

    public static record Source(
        String identifier,
        URI uri,
        List<String> suites,
        List<String> components,
        String keyringName,
        URI publicKeyUri
    ) {
        /**
         * The suite defaults to the codename returned by `Debian.codename()`.
         */
        public static Builder builder(String identifier, URI uri, String component) {
            return Source.builder(identifier, uri, Debian.codename(), component);
        }

        public static Builder builder(String identifier, URI uri, String suite, String component) {
            return Source.builder(identifier, uri, List.of(suite), List.of(component));
        }

        public static Builder builder(String identifier, URI uri, List<String> suites, List<String> components) {
            return new Builder(identifier, uri, suites, components);
        }

        public static class Builder {
            private final String identifier;
            private final URI uri;
            private final List<String> suites;
            private final List<String> components;
            private String keyringName;
            private URI publicKeyUri;

            private Builder(String identifier, URI uri, List<String> suites, List<String> components) {
                this.identifier = identifier;
                this.uri = uri;
                this.suites = suites;
                this.components = components;
            }

            /**
             * Both values must be non-null for `addSource` to fetch the key.
             */
            public Builder setSignedBy(String keyringName, URI publicKeyUri) {
                this.keyringName = keyringName;
                this.publicKeyUri = publicKeyUri;
                return this;
            }

            public Source build() {
                return new Source(identifier, uri, suites, components, keyringName, publicKeyUri);
            }
        }
    }
}
