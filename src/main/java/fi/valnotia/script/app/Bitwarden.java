/*
 * Wraps the `bw` vault command-line tool, which is installed globally into Node 20 through `Nvm`.
 * The first `sync` or `getItem` calls `startSession`, which installs the tool if needed and checks
 * login status. It then asks for credentials in a dialog, runs login or unlock and keeps the
 * session token from the output. Later commands get the token through the BW_SESSION environment
 * variable. `getItem` maps the JSON output onto the records with Gson.
 */
package fi.valnotia.script.app;

import com.google.gson.Gson;

import fi.valnotia.script.Dialog;
import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bitwarden {

    /**
     * Matches the export line in the login or unlock output; the named group is the session token.
     */
    private static final Pattern REGEX_BW_SESSION = Pattern.compile("\\$ export BW_SESSION=\"(?<sessionId>[^\"]+)\"\n");

    private static final Gson GSON = new Gson();

    private static String email = System.getenv("BITWARDEN_EMAIL");
    private static String sessionId;
    /**
     * Set by `install`; `command` uses it, so `install` must run first, which `startSession`
     * ensures.
     */
    private static Nvm.Node node;

    private static final Dialog.DialogEntry DIALOG_EMAIL = Dialog.textField("Email address");
    private static final Dialog.DialogEntry DIALOG_PASSWORD = Dialog.passwordField("Password");
    private static final Dialog.DialogEntry DIALOG_MFA = Dialog.passwordField("MFA");

    public static void install() {
        try (var step = Step.start("Bitwarden: install")) {
            node = Nvm.use("20");
            // The npm install is skipped when an executable `bw` is already in this Node's bin
            // directory.
            if (Files.isExecutable(node.bin().resolve("bw"))) {
                step.skip("Already installed");
                return;
            }

            node.npm("install", "-g", "@bitwarden/cli");
        }
    }

    private static void startSession(Step step) {
        if (sessionId != null) {
            return;
        }
        Bitwarden.install();

        // An "unauthenticated" status needs a full login with email, password and MFA code; any
        // other status only needs the password to unlock.
        boolean needLogin = Bitwarden.command("status").contains(
                "\"status\":\"unauthenticated\"");

        var dialog = new Dialog("Bitwarden login");
        // When the email comes from the BITWARDEN_EMAIL environment variable, the dialog does not
        // ask for it.
        if (needLogin && email == null) {
            dialog.add(DIALOG_EMAIL);
        }
        dialog.add(DIALOG_PASSWORD);
        if (needLogin) {
            dialog.add(DIALOG_MFA);
        }
        Map<Dialog.DialogEntry, String> values = dialog.show();

        final String result;
        if (needLogin) {
            // `getOrDefault` falls back to the email from the environment when the dialog did not
            // ask for one.
            result = Bitwarden.command("login", values.getOrDefault(DIALOG_EMAIL, email), values.get(DIALOG_PASSWORD), "--method", "0", "--code", values.get(DIALOG_MFA));
        } else {
            result = Bitwarden.command("unlock", values.get(DIALOG_PASSWORD));
        }

        Matcher matcher = REGEX_BW_SESSION.matcher(result);
        if (!matcher.find()) {
            // `fail` throws, so the group is never read without a match.
            step.fail("Failed opening the Bitwarden vault");
        }

        Bitwarden.sessionId = matcher.group("sessionId");
    }

    private static String command(String... args) {
        List<String> fullCommand = new ArrayList<>();
        fullCommand.add(node.bin().resolve("bw").toString());
        fullCommand.addAll(Arrays.asList(args));

        Shell.Command command = node.command(fullCommand);
        if (Bitwarden.sessionId != null) {
            command.env("BW_SESSION", Bitwarden.sessionId);
        }
        // `run` keeps `failOnError` on, so a non-zero exit fails the current step.
        return command.run().stdout();
    }

    public static void sync() {
        try (var step = Step.start("Bitwarden: sync")) {
            Bitwarden.startSession(step);
            Bitwarden.command("sync");
        }
    }

    public static BitwardenItem getItem(String id) {
        try (var step = Step.start("Bitwarden: get item %s".formatted(id))) {
            Bitwarden.startSession(step);
            // Gson fills the records by matching JSON keys to component names.
            return GSON.fromJson(Bitwarden.command("get", "item", id), BitwardenItem.class);
        }
    }

    public static record BitwardenItem(String id, String name, String notes, List<Field> fields, Login login) {
        /**
         * An item with no custom fields can deserialize with a null `fields` list.
         */
        public String getField(String name) {
            // Returns the value of the first field with that name, or null if none matches. An item
            // with no custom fields has no fields list at all.
            if (fields == null) {
                return null;
            }
            return fields.stream()
                    .filter(f -> name.equals(f.name()))
                    .map(Field::value)
                    .findFirst().orElse(null);
        }
    }

    public static record Login(
            String username,
            String password) {
    }

    public static record Field(String name, String value) {
    }
}
