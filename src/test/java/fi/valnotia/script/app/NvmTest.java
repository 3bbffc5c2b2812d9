package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.captureOut;
import static fi.valnotia.script.TestSupport.home;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fi.valnotia.script.Shell;
import fi.valnotia.script.TestSupport;

/**
 * Runs on the nvm stand-in in stubs/nvm, which installs this machine's Node.js.
 */
class NvmTest {

    /**
     * Read once when the class loads, with the trailing newline of the output trimmed.
     */
    private static final String MACHINE_VERSION = Shell.user("node", "--version").trim();

    @BeforeAll
    static void useStandIn() {
        TestSupport.useNvmStandIn();
    }

    @Test
    void installsOnceWithBashrcBlock() throws Exception {
        // Removing ~/.nvm makes install do the real work instead of skipping.
        Shell.user("rm", "-rf", home().resolve(".nvm").toString());
        Nvm.install();
        assertTrue(Files.exists(Shell.HOME.resolve(".nvm/nvm.sh")));
        // The .bashrc block starts with its marker line, followed by the NVM_DIR export.
        assertTrue(Files.readString(Shell.BASHRC).contains("# >>> NVM >>>\nexport NVM_DIR=\"$HOME/.nvm\"\n"));
        assertTrue(captureOut(Nvm::install).contains("SKIPPED: Already installed"));
    }

    @Test
    void usesVersionWithNodeOnPath() {
        Nvm.Node node = Nvm.use("20");
        // Binaries live in ~/.nvm/versions/node/<version>/bin.
        assertEquals(Shell.HOME.resolve(".nvm/versions/node").resolve(MACHINE_VERSION).resolve("bin"), node.bin());
        assertEquals(MACHINE_VERSION + "\n", node.command("--version").run().stdout());
        // shellCommand makes node resolve to the chosen version's bin.
        assertEquals(node.bin().resolve("node") + "\n", node.shellCommand("bash", "-c", "command -v node").run().stdout());
        // Version 8 cannot be used, so use throws.
        assertThrows(RuntimeException.class, () -> Nvm.use("8"));
    }

    @Test
    void usesNvmrcVersionAndRunsNpmInItsDirectory(@TempDir Path project) throws Exception {
        Files.writeString(project.resolve(".nvmrc"), "20\n");
        // The version, 20, comes from the project's .nvmrc.
        Nvm.Node node = Nvm.use(project);
        assertEquals(MACHINE_VERSION, node.bin().getParent().getFileName().toString());
        // npm runs in the project directory, so package.json appears there.
        node.npm("init", "-y");
        assertTrue(Files.readString(project.resolve("package.json")).contains("\"name\""));
    }
}
