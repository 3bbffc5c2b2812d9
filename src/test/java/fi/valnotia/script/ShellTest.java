/*
 * Runs real commands through Shell to check input, environment, working directory, binary output,
 * error handling, asynchronous runs and the global log.
 */
package fi.valnotia.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellTest {

    @Test
    void runsCommandsWithTheirInputsAndSettings(@TempDir Path directory) {
        assertEquals("hello\n", Shell.user("echo", "hello"));
        // Input parts are fed in call order and the null stream adds nothing, so cat echoes both
        // lines.
        assertEquals("ab\ncd\n", Shell.Command.user("cat")
                .stdin("ab\n").stdin(new ByteArrayInputStream("cd\n".getBytes())).stdin((java.io.InputStream) null)
                .run().stdout());
        assertEquals("value\n", Shell.Command.user("sh", "-c", "echo $SHELL_TEST").env("SHELL_TEST", "value").run().stdout());
        assertEquals(directory.toString() + "\n", Shell.Command.user("pwd").workingDirectory(directory).run().stdout());
        // printf gets the octal escapes 001 and 377, so the binary stdout must hold the raw bytes
        // 1 and 255.
        Shell.Result binary = Shell.Command.user("printf", "\\001\\377").binaryStdout(true).run();
        assertArrayEquals(new byte[] {1, (byte) 0xff}, binary.binaryStdout());
    }

    @Test
    void failingCommandThrowsOnlyWithFailOnError() {
        // By default a nonzero exit value throws.
        assertThrows(RuntimeException.class, () -> Shell.user("sh", "-c", "exit 3"));
        // With failOnError(false) the result keeps exit value 3 and holds stdout and stderr apart.
        Shell.Result result = Shell.Command.user("sh", "-c", "echo out; echo err >&2; exit 3").failOnError(false).run();
        assertFalse(result.success());
        assertEquals(3, result.exitValue());
        assertEquals("out\n", result.stdout());
        assertEquals("err\n", result.stderr());
    }

    @Test
    void runAsyncHandsFailureOverThroughFuture() throws Exception {
        assertEquals("async\n", Shell.Command.user("echo", "async").runAsync().get().stdout());
        // false exits nonzero, and the failure reaches the caller only through get, wrapped in
        // ExecutionException.
        var future = Shell.Command.user("false").runAsync();
        assertInstanceOf(RuntimeException.class, assertThrows(ExecutionException.class, future::get).getCause());
    }

    @Test
    void globalLogGetsCommandAndOutput() {
        StringWriter log = new StringWriter();
        Shell.setGlobalLogWriter(log);
        try {
            Shell.user("echo", "logged");
        } finally {
            // The log writer is global, so it is cleared in finally to keep later tests from
            // writing into it.
            Shell.setGlobalLogWriter(null);
        }
        assertTrue(log.toString().contains("Running command: $ echo logged"), log.toString());
        assertTrue(log.toString().contains("logged\n"));
    }
}
