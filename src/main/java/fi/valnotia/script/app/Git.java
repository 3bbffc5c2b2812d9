/*
 * Runs git clone of the URL into the given directory, inside a progress step named after the URL.
 */
package fi.valnotia.script.app;

import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.nio.file.Path;

public class Git {

    public static void clone(String url, Path directory) {
        try (var step = Step.start("Git: clone %s".formatted(url))) {
            Shell.user("git", "clone", url, directory.toString());
        }
    }
}
