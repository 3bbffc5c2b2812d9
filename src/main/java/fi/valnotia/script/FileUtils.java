package fi.valnotia.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File writes for the set-up jobs. An IOException is rethrown unchecked, so callers declare
 * nothing.
 */
public class FileUtils {

    public static void write(Path file, String content) {
        try {
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The permissions are set before the content is written, so the content is never readable
     * with looser ones. Afterwards the file has exactly these permissions, whatever the umask.
     */
    public static void write(Path file, String content, Set<PosixFilePermission> permissions) {
        try {
            if (!Files.exists(file)) {
                Files.createFile(file, PosixFilePermissions.asFileAttribute(permissions));
            }
            Files.setPosixFilePermissions(file, permissions);
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void append(Path file, String content) {
        try {
            Files.writeString(file, content, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copy(Path source, Path target) {
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the file as root, then sets its owner (for example "root:root") and its mode (for
     * example "644"). A non-root user is asked the sudo password once.
     */
    public static void sudoWrite(String path, byte[] content, String owner, String mode) {
        Shell.Command.sudo("dd", "of=" + path, "status=none").stdin(new ByteArrayInputStream(content)).run();
        Shell.sudo("chown", owner, path);
        Shell.sudo("chmod", mode, path);
    }

    public static void sudoWrite(String path, String content, String owner, String mode) {
        sudoWrite(path, content.getBytes(), owner, mode);
    }

    /**
     * Keeps one block per name between two marker lines that name it. A later call with the same
     * name replaces that block in place; the rest of the file stays as it was.
     */
    public static void writeShellBlock(Path file, String blockName, String content) {
        String block = "# >>> %s >>>\n%s%s# <<< %s <<<\n".formatted(blockName, content, content.endsWith("\n") ? "" : "\n", blockName);
        String text = read(file);
        Matcher matcher = blockPattern(blockName).matcher(text);
        if (matcher.find()) {
            text = text.substring(0, matcher.start()) + block + text.substring(matcher.end());
        } else {
            text = text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + block;
        }
        write(file, text);
    }

    /**
     * The content of the named block, or an empty string when the file or the block is missing.
     */
    static String readShellBlock(Path file, String blockName) {
        Matcher matcher = blockPattern(blockName).matcher(read(file));
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Pattern blockPattern(String blockName) {
        String name = Pattern.quote(blockName);
        return Pattern.compile("^# >>> %s >>>\n(.*?)^# <<< %s <<<\n".formatted(name, name), Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * A missing file reads as empty.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
