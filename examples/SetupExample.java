import fi.valnotia.script.app.Apt;
import fi.valnotia.script.app.Npm;
import fi.valnotia.script.system.Debian;
import fi.valnotia.script.system.Hypervisor;

/**
 * A small set-up program as a user writes one: each call prints one progress line and skips what
 * is already done.
 */
public class SetupExample {

    public static void main(String[] args) {
        System.out.printf("Debian %s on %s%n", Debian.codename(), Hypervisor.current());
        Apt.install("tree");
        Npm.setupBashCompletion();
    }
}
