package fi.valnotia.script.app;

import fi.valnotia.script.Step;

import java.net.URI;

/**
 * Visual Studio Code installation utility.
 * <p>
 * This utility class provides methods for installing VS Code
 * from the official Microsoft repository.
 * <p>
 * Example usage:
 * <pre>{@code
 * VSCode.install();
 * }</pre>
 */
public class VSCode {

    /**
     * Built once when the class loads. The key file name and the Microsoft key URL are passed
     * together to setSignedBy.
     */
    private static final Apt.Source APT_SOURCE = Apt.Source.builder("vscode",
                    URI.create("https://packages.microsoft.com/repos/code"),
                    "stable",
                    "main")
            .setSignedBy("microsoft.gpg", URI.create("https://packages.microsoft.com/keys/microsoft.asc"))
            .build();

    /**
     * Install Visual Studio Code from the official Microsoft repository.
     */
    public static void install() {
        try (Step step = Step.start("Install VSCode")) {
            Apt.addSource(APT_SOURCE);
            // The index is refreshed after the source is added, so the "code" package can be
            // found.
            Apt.update();
            Apt.install("code");
        }
    }
}
