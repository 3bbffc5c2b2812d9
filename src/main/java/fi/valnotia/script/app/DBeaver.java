/*
 * Installs the `dbeaver-ce` package. It first registers its flat repository ("/" suite, empty
 * component) with a downloaded signing key, then refreshes the package lists and installs.
 */
package fi.valnotia.script.app;

import fi.valnotia.script.Step;

import java.net.URI;

public class DBeaver {
    
    private static final Apt.Source APT_SOURCE = Apt.Source.builder(
        "dbeaver",
        URI.create("https://dbeaver.io/debs/dbeaver-ce"),
        "/", ""
    ).setSignedBy("dbeaver.gpg", URI.create("https://dbeaver.io/debs/dbeaver.gpg.key"))
    .build();
    
    public static void install() {
        try (var step = Step.start("DBeaver: Install")) {
            Apt.addSource(APT_SOURCE);
            Apt.update();
            Apt.install("dbeaver-ce");
        }
    }
    
}
