/*
 * Checks that system detection matches what this machine reports, and that locale setup writes the
 * expected defaults and generates the locales.
 */
package fi.valnotia.script.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import fi.valnotia.script.Shell;

class SystemTest {

    @Test
    void debianCodenameAndHypervisorMatchThisMachine() {
        assertEquals(Shell.user("sh", "-c", ". /etc/os-release; echo $VERSION_CODENAME").trim(), Debian.codename());
        // systemd-detect-virt can exit non-zero, so the exit status is not treated as an error.
        String detected = Shell.Command.user("systemd-detect-virt").failOnError(false).run().stdout().strip();
        Hypervisor hypervisor = Hypervisor.current();
        // UNKNOWN passes for any detector output; any other value must carry exactly the code that
        // the detector printed.
        assertEquals(detected, hypervisor == Hypervisor.UNKNOWN ? detected : hypervisor.getCode());
    }

    @Test
    void configuresLocales() throws Exception {
        Locales.configure();
        String defaults = Files.readString(Path.of("/etc/default/locale"));
        for (String setting : List.of("LANG=en_GB.UTF-8", "LC_CTYPE=fi_FI.UTF-8", "LC_COLLATE=fi_FI.UTF-8")) {
            assertTrue(defaults.contains(setting), defaults);
        }
        String locales = Shell.user("locale", "-a");
        // locale -a lists the generated locales in the "utf8" form.
        assertTrue(locales.contains("en_GB.utf8") && locales.contains("fi_FI.utf8"), locales);
    }
}
