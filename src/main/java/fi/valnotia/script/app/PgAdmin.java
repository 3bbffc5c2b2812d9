package fi.valnotia.script.app;

import fi.valnotia.script.Step;
import fi.valnotia.script.system.Debian;

import java.net.URI;

/**
 * pgAdmin 4 installation utility.
 * <p>
 * This utility class provides methods for installing pgAdmin 4 desktop
 * from the official PostgreSQL repository.
 * <p>
 * Example usage:
 * <pre>{@code
 * PgAdmin.install();
 * }</pre>
 */
public class PgAdmin {

    /**
     * Install pgAdmin 4 desktop from the official PostgreSQL repository.
     */
    public static void install() {
        try (Step step = Step.start("PGAdmin4: Install")) {
            // The repository URL ends with the Debian codename, so the matching release's package
            // list is used.
            Apt.addSource(Apt.Source.builder("pgadmin4",
                            URI.create("https://ftp.postgresql.org/pub/pgadmin/pgadmin4/apt/%s".formatted(Debian.codename())),
                            "pgadmin4",
                            "main")
                    .setSignedBy("packages-pgadmin-org.gpg", URI.create("https://www.pgadmin.org/static/packages_pgadmin_org.pub"))
                    .build());
            // The index is refreshed after the source is added, so apt can see pgadmin4-desktop
            // before installing it.
            Apt.update();
            Apt.install("pgadmin4-desktop");
        }
    }
}
