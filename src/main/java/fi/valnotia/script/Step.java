/*
 * Reports nested, timed progress steps through a static stack whose top is `head`. Callers open a
 * step with `start` in try-with-resources: `start` pushes the new step and `close` pops it. Debug
 * mode, chosen by an environment variable, prints every step to stderr indented by depth.
 * Otherwise only top-level steps print to stdout, as the name padded to 58 columns followed by a
 * result on the same line. `fail` marks the open chain as failed, prints the reason and throws.
 */
package fi.valnotia.script;

import java.time.Duration;
import java.time.Instant;

public class Step implements AutoCloseable {
    
    public static final String NESTING_INDENT = "--->";

    /**
     * Only the presence of the variable matters; its value is not read.
     */
    public static final boolean DEBUG_ENABLED = System.getenv().containsKey("EVOLVER_SCRIPT_DEBUG_ENABLED");

    /**
     * The innermost open step; steps must be closed in the reverse order of `start`.
     */
    private static Step head;

    private final Step parent;

    private final String name;

    private final Instant start;

    private final int nestingLevel;

    private String skipReason = null;

    private boolean failed = false;

    private Step(Step parent, String name) {
        this.parent = parent;
        this.name = name;
        this.start = Instant.now();
        // Depth sets the indent, for example depth 2 prints "--->--->" before each debug line.
        this.nestingLevel = parent != null ? parent.nestingLevel+1 : 0;

        if (DEBUG_ENABLED) {
            printIndented("START %-58s%n", name);
        } else if (parent == null) {
            // No newline is printed here, so the result text printed later by `close` or `fail`
            // finishes the same line.
            System.out.printf("%-58s", name);
        }
    }

    public static Step start(String name) {
        head = new Step(head, name);
        return head;
    }

    @Override
    public void close() {
        // The parent is restored even after a failure, because try-with-resources closes the step
        // while the exception propagates.
        head = parent;

        if (DEBUG_ENABLED) {
            if (skipReason != null) {
                printIndented("[SKIPPED: %s]%n", skipReason);
            }
        } else if (parent == null && !failed) {
            if (skipReason != null) {
                System.out.printf("SKIPPED: %s%n", skipReason);
            } else {
                System.out.printf("DONE in %s%n", formatDuration(Duration.between(start, Instant.now())));
            }
        }
    }
    
    /**
     * Truncates to whole seconds. For example, 125 seconds gives "2 min 5 seconds" and 59 seconds
     * gives "59 seconds".
     */
    private String formatDuration(Duration dur) {
        long seconds = dur.toSeconds();
        if (seconds < 60) {
            return "%d seconds".formatted(seconds);
        }
        return "%d min %d seconds".formatted(seconds/60, seconds%60);
    }

    /**
     * Only records the reason, which `close` prints; the caller must still return on its own.
     */
    public void skip(String skipReason) {
        this.skipReason = skipReason;
    }

    public void fail(String reason, Throwable cause) {
        // The failure reaches every open step, so none of them reports DONE on close.
        for (Step step = this; step != null; step = step.parent) {
            step.failed = true;
        }
        if (DEBUG_ENABLED) {
            printIndented("FAILED %-58s%n", name);
            printIndented(" - %s%n", reason);
        } else {
            // FAILED completes the padded line of the top-level step, and the reason goes on the
            // next line.
            System.out.printf("FAILED %n%s%n", reason);
        }
        // The method always throws, so code after a call to `fail` does not run.
        throw new RuntimeException(cause);
    }

    public void fail(String reason) {
        // A fresh exception serves as the cause, so the thrown `RuntimeException` carries a stack
        // trace from this call.
        this.fail(reason, new IllegalStateException());
    }

    public void fail(Throwable cause) {
        this.fail("\u2013", cause);
    }
    
    private void printIndented(String format, Object... args) {
        System.err.print(NESTING_INDENT.repeat(nestingLevel));
        System.err.printf(format, args);
    }
    
    public void info(String text) {
        if (DEBUG_ENABLED) {
            printIndented("%s%n", text);
        }
    }
}
