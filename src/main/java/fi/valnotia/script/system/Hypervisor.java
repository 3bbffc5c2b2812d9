/*
 * Maps the virtualization name that systemd-detect-virt prints onto constants, each holding the
 * exact string the tool reports. current() runs the command once and returns the first constant
 * whose code matches the output, falling back to UNKNOWN.
 */
package fi.valnotia.script.system;

import fi.valnotia.script.Shell;

public enum Hypervisor {

    NONE      ("none"),
    /**
     * The empty code means empty output from the tool matches this constant inside the loop,
     * before the fallback.
     */
    UNKNOWN   (""),

    ACRN      ("acrn"),
    AMAZON    ("amazon"),
    APPLE     ("apple"),
    BHYVE     ("bhyve"),
    BOCHS     ("bochs"),
    CONTAINER_OTHER ("container-other"),
    DOCKER    ("docker"),
    GOOGLE    ("google"),
    KVM       ("kvm"),
    LXC       ("lxc"),
    LXC_LIBVIRT ("lxc-libvirt"),
    MICROSOFT ("microsoft"),
    OPENVZ    ("openvz"),
    ORACLE    ("oracle"),
    PARALLELS ("parallels"),
    PODMAN    ("podman"),
    POUCH     ("pouch"),
    POWERVM   ("powervm"),
    PROOT     ("proot"),
    QEMU      ("qemu"),
    QNX       ("qnx"),
    RKT       ("rkt"),
    SRE       ("sre"),
    SYSTEMD_NSPAWN ("systemd-nspawn"),
    UML       ("uml"),
    VMWARE    ("vmware"),
    VM_OTHER  ("vm-other"),
    WSL       ("wsl"),
    XEN       ("xen"),
    ZVM       ("zvm"),
    ;

    public static Hypervisor current() {

        // Stripped so surrounding whitespace in the output cannot break the exact,
        // case-insensitive match below. With no virtualization it prints "none" and exits 1.
        final String hypervisor = Shell.Command.user("systemd-detect-virt").failOnError(false).run().stdout().strip();

        // Example: output "KVM\n" strips to "KVM" and equalsIgnoreCase matches "kvm", returning
        // KVM.
        for (final Hypervisor candidate : values()) {
            if (candidate.code.equalsIgnoreCase(hypervisor)) {
                return candidate;
            }
        }

        // Any output not in the list lands here rather than throwing.
        return UNKNOWN;
    }

    /**
     * Holds the tool's lowercase spelling, though matching ignores case.
     */
    private final String code;

    private Hypervisor(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
