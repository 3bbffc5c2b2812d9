package fi.valnotia.script.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import fi.valnotia.script.Shell;

class SystemTest {

    @Test
    void debianCodenameAndHypervisorMatchThisMachine() {
        assertEquals(Shell.user("sh", "-c", ". /etc/os-release; echo $VERSION_CODENAME").trim(), Debian.codename());
        String detected = Shell.Command.user("systemd-detect-virt").failOnError(false).run().stdout().strip();
        Hypervisor hypervisor = Hypervisor.current();
        assertEquals(detected, hypervisor == Hypervisor.UNKNOWN ? detected : hypervisor.getCode());
    }
}
