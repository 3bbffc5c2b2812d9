package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.home;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fi.valnotia.script.Shell;

/**
 * Runs on the aws-sso stand-in in stubs/aws-sso, which the build puts on PATH.
 */
class AwsSsoCliTest {

    private static final String CONFIG = """
            SSOConfig:
              a:
                SSORegion: eu-north-1
                StartUrl: https://a.awsapps.com/start
              b:
                SSORegion: eu-north-1
                StartUrl: https://b.awsapps.com/start
            """;

    @Test
    void configuresProfilesFromConfigFile(@TempDir Path directory) throws Exception {
        Path awsDir = home().resolve(".aws");
        // Clears what earlier runs left in the shared test home.
        Shell.user("rm", "-rf", awsDir.toString(), Shell.HOME.resolve(".aws-sso").toString());
        AwsSsoCli.installConfigFile(Files.writeString(directory.resolve("config.yaml"), CONFIG));
        assertEquals(CONFIG, Files.readString(Shell.HOME.resolve(".aws-sso/config.yaml")));

        Files.createDirectories(awsDir);
        Files.writeString(awsDir.resolve("config"), "[default]\n");
        AwsSsoCli.configProfiles("a", "b");
        String config = Files.readString(awsDir.resolve("config"));
        assertTrue(config.contains("[profile a]") && config.contains("[profile b]"), config);
        try (var files = Files.list(awsDir)) {
            // The backup name is config.bak. followed by eight digits, a dash and six digits.
            Path backup = files.filter(f -> f.getFileName().toString().matches("config\\.bak\\.\\d{8}-\\d{6}")).findFirst().orElseThrow();
            // The backup keeps the content from before the profiles were added.
            assertEquals("[default]\n", Files.readString(backup));
        }

        Files.delete(awsDir.resolve("config"));
        // With no ~/.aws/config and a profile name absent from CONFIG, the call must throw.
        assertThrows(RuntimeException.class, () -> AwsSsoCli.configProfiles("unknown"));
    }

    @Test
    void writesOneCompletionBlock() throws Exception {
        // Creates the home directory so .bashrc can be written there.
        home();
        AwsSsoCli.configCompletions();
        AwsSsoCli.configCompletions();
        String bashrc = Files.readString(Shell.BASHRC);
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts the
        // marker lines. The second call must replace the block, not add another.
        assertEquals(1, bashrc.split("# >>> aws-sso-cli completions >>>", -1).length - 1, bashrc);
        assertTrue(bashrc.contains("complete -F _aws_sso_complete aws-sso"));
    }
}
