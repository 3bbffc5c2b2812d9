/*
 * Checks the progress lines a step prints when it ends done, skipped or failed, and the fuller
 * output of debug mode in a separate JVM.
 */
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
                // Outside debug mode info prints nothing, so the line holds only the name and its
                // end.
                step.info("only in debug mode");
            }
        });
        // "Doing work" is 10 characters, and 48 spaces fill it out to the 58-column name field
        // before the end text.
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
        // Only the start is fixed, since more text may follow the message.
        assertTrue(failed.startsWith("%-58sFAILED \nBroken\n".formatted("Failing work")), failed);
    }

    @Test
    void debugModePrintsNestedStepsAndOutput() {
        // Debug mode is read once per JVM, so it runs in a new program with the variable present,
        // here empty.
        Shell.Result result = TestSupport.program(StepTest.class).env("EVOLVER_SCRIPT_DEBUG_ENABLED", "").run();
        assertEquals("from command\n", result.stdout());
        assertTrue(result.stderr().startsWith("START Outer"), result.stderr());
        // A command run inside the outer step prints its own START line, prefixed with --->.
        assertTrue(result.stderr().contains("\n--->START $ echo from command"), result.stderr());
        assertTrue(result.stderr().contains("\nnote\n[SKIPPED: done before]\n"), result.stderr());
    }

    /**
     * Runs in debug mode, which is read once from the environment.
     */
    public static void main(String[] args) {
        try (var step = Step.start("Outer")) {
            Shell.user("echo", "from command");
            step.info("note");
            step.skip("done before");
        }
    }
}
