/*
 * Sets up the `aws-sso` command-line tool. `install` builds the release `.deb` URL for the
 * machine's architecture and installs it through `Apt`. `installConfigFile` copies a config file
 * into ~/.aws-sso. `configProfiles` backs up ~/.aws/config, logs in to each named profile and
 * regenerates the profiles. `configCompletions` stores the tool's completion script as a block in
 * ~/.bashrc.
 */
package fi.valnotia.script.app;

import fi.valnotia.script.FileUtils;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;
import fi.valnotia.script.system.Architecture;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class AwsSsoCli {

    /**
     * The first %s is the release version and the second is the package version used in the file
     * name.
     */
    private static final String AMD64_URL = "https://github.com/synfinatic/aws-sso-cli/releases/download/v%s/aws-sso-cli_%s_amd64.deb";
    private static final String ARM64_URL = "https://github.com/synfinatic/aws-sso-cli/releases/download/v%s/aws-sso-cli_%s_arm64.deb";
    private static final Path AWS_DIR = Shell.HOME.resolve(".aws");
    private static final Path AWS_SSO_DIR = Shell.HOME.resolve(".aws-sso");

    private static final DateTimeFormatter BACKUP_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    public static void install(String version) {
        install(version, version);
    }

    public static void install(String version, String debVersion) {
        try (var step = Step.start("AWS SSO CLI: install")) {
            // The switch has one case for AMD64 and one for ARM64.
            switch(Architecture.validated()) {
                case AMD64 -> Apt.installFromUrl(URI.create(AMD64_URL.formatted(version, debVersion)));
                case ARM64 -> Apt.installFromUrl(URI.create(ARM64_URL.formatted(version, debVersion)));
            }
        }
    }

    public static void installConfigFile(Path configFile) {
        FileUtils.copy(configFile, AWS_SSO_DIR.resolve("config.yaml"));
    }

    public static void configProfiles(String... profiles) throws IOException {
        try (var step = Step.start("AWS SSO CLI: config profiles")) {
            var awsConfig = AWS_DIR.resolve("config");
            // An existing config is renamed with a suffix in yyyyMMdd-HHmmss form, so `setup
            // profiles` writes a new file instead of editing the old one.
            if (Files.exists(awsConfig)) {
                Files.move(awsConfig, AWS_DIR.resolve("config.bak.%s".formatted(LocalDateTime.now().format(BACKUP_DATETIME_FORMATTER))));
            }

            // Each login runs in turn before profiles are generated; a failed login throws and
            // stops the loop.
            for (var profile : profiles) {
                Shell.user("aws-sso", "login", "-S", profile);
            }

            Shell.user("aws-sso", "setup", "profiles", "--force");
        }
    }

    public static void configCompletions() {
        try (var step = Step.start("AWS SSO CLI: config completions")) {
            // The captured completion script is written as a block under this label in ~/.bashrc.
            String completions = Shell.user("aws-sso", "setup", "completions", "--source");
            FileUtils.writeShellBlock(Shell.BASHRC, "aws-sso-cli completions", completions);
        }
    }
}
