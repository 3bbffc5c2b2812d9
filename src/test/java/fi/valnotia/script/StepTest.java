package fi.valnotia.script;

import static fi.valnotia.script.TestSupport.captureOut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StepTest {

    @Test
    void stepPrintsProgressLineWithItsEnd() {
        String done = captureOut(() -> {
            try (var step = Step.start("Doing work")) {
                step.info("only in debug mode");
            }
        });
        assertTrue(done.matches("Doing work {48}DONE in 0 seconds\n"), done);

        String skipped = captureOut(() -> {
            try (var step = Step.start("Skipping work")) {
                step.skip("Already done");
            }
        });
        assertEquals("%-58sSKIPPED: Already done\n".formatted("Skipping work"), skipped);

        String failed = captureOut(() -> assertThrows(RuntimeException.class, () -> {
            try (var step = Step.start("Failing work")) {
                step.fail("Broken");
            }
        }));
        assertTrue(failed.startsWith("%-58sFAILED \nBroken\n".formatted("Failing work")), failed);
    }
}
