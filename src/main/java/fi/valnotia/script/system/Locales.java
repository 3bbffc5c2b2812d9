/*
 * Presets the locales package's debconf answers, then regenerates locales and sets system
 * defaults, all inside one named step.
 */
package fi.valnotia.script.system;

import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

public class Locales {

    public static void configure() {
        try (final Step step = Step.start("Locales: configure")) {
            // Preseeds en_GB and fi_FI for generation and en_GB as default, so the noninteractive
            // reconfigure below asks nothing.
            Shell.Command.sudo("debconf-set-selections")
                .stdin(
                    "locales locales/locales_to_be_generated multiselect     en_GB.UTF-8 UTF-8, fi_FI.UTF-8 UTF-8\n" +
                    "locales locales/default_environment_locale select     en_GB.UTF-8\n"
                )
                .run()
            ;

            Shell.sudo("rm", "/etc/locale.gen");

            // Runs after the preseed so the stored answers drive the regeneration.
            Shell.sudo("dpkg-reconfigure", "--frontend", "noninteractive", "locales");

            // Sets English messages with Finnish character handling and sorting.
            Shell.sudo("update-locale", "LANG=en_GB.UTF-8", "LC_CTYPE=fi_FI.UTF-8", "LC_COLLATE=fi_FI.UTF-8");
        }

    }
}
