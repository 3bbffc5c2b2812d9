package fi.valnotia.script;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The user's personal environment variables: export lines in one named block of ~/.bashrc, so
 * every new shell has them.
 */
public class Environment {

    private static final String BLOCK_NAME = "Personal environment variables";

    /**
     * Matches a line as setPersonalVariable writes it: the value in single quotes, where each
     * single quote of the value is written as '\''.
     */
    private static final Pattern EXPORT_LINE = Pattern.compile("^export (\\w+)='(.*)'$", Pattern.MULTILINE);

    public static Optional<String> getPersonalVariable(String name) {
        return Optional.ofNullable(readVariables().get(name));
    }

    /**
     * Adds or replaces one variable and keeps the others.
     */
    public static void setPersonalVariable(String name, String value) {
        Map<String, String> variables = readVariables();
        variables.put(name, value);
        FileUtils.writeShellBlock(Shell.BASHRC, BLOCK_NAME, variables.entrySet().stream()
                .map(e -> "export %s='%s'\n".formatted(e.getKey(), e.getValue().replace("'", "'\\''")))
                .collect(Collectors.joining()));
    }

    private static Map<String, String> readVariables() {
        Map<String, String> variables = new LinkedHashMap<>();
        Matcher matcher = EXPORT_LINE.matcher(FileUtils.readShellBlock(Shell.BASHRC, BLOCK_NAME));
        while (matcher.find()) {
            variables.put(matcher.group(1), matcher.group(2).replace("'\\''", "'"));
        }
        return variables;
    }
}
