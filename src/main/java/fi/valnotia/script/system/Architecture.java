package fi.valnotia.script.system;

import fi.valnotia.script.Step;
import fi.valnotia.script.app.Apt;

public enum Architecture {

    AMD64,
    ARM64,
    ;

    /**
     * The machine's architecture as dpkg names it. Any architecture not listed here fails the
     * step and names it.
     */
    public static Architecture validated() {
        try (var step = Step.start("Validate architecture")) {
            String architecture = Apt.getArchitecture();
            for (Architecture candidate : values()) {
                if (candidate.name().equalsIgnoreCase(architecture)) {
                    return candidate;
                }
            }
            step.fail("Unsupported architecture '%s'".formatted(architecture));
            return null;
        }
    }
}
