/*
 * Collects text from the user in one modal Swing dialog. Entries are added in order, and show()
 * lays them out top to bottom in a panel. It returns the typed text of each field, keyed by the
 * field object itself. A text field becomes a labelled plain or masked input, and a paragraph
 * becomes a read-only wrapped text area. readPassword chains these calls for the one-field case.
 */
package fi.valnotia.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A modal Swing dialog that asks the user for text. Entries hold no state of their own, so one
 * entry may be shown in several dialogs one after another.
 */
public class Dialog {

    /**
     * Width in columns of every input and of each paragraph's text area.
     */
    private static final int COLUMNS = 30;

    private final String title;

    private final List<DialogEntry> entries = new ArrayList<>();

    public Dialog(String title) {
        this.title = title;
    }

    /**
     * Returns this dialog so calls can be chained, as readPassword does.
     */
    public Dialog add(DialogEntry entry) {
        this.entries.add(entry);
        return this;
    }

    public static DialogTextField textField(String label) {
        return new DialogTextField(label, false);
    }

    /**
     * The input is masked.
     */
    public static DialogTextField passwordField(String label) {
        return new DialogTextField(label, true);
    }

    /**
     * Only shows the text.
     */
    public static DialogEntry paragraph(String text) {
        return new Paragraph(text);
    }

    public static String readPassword(String message) {
        DialogTextField field = passwordField("Password");
        // The field object is the map key, so get(field) picks out its text.
        return new Dialog("Password").add(paragraph(message)).add(field).show().get(field);
    }

    /**
     * Returns each field's text in the order the fields were added. Cancel, or closing the
     * window, fails the step.
     */
    public SequencedMap<DialogEntry, String> show() {
        try (var step = Step.start("Dialog: %s".formatted(title))) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            Map<DialogEntry, JTextField> inputs = new LinkedHashMap<>();
            // Entries of any other DialogEntry type add nothing to the panel and nothing to the
            // result.
            for (DialogEntry entry : entries) {
                if (entry instanceof DialogTextField field) {
                    JTextField input = field.masked ? new JPasswordField(COLUMNS) : new JTextField(COLUMNS);
                    panel.add(new JLabel(field.label));
                    panel.add(input);
                    // Adding one field twice shows two inputs, but the map keeps one key, which
                    // holds the later input.
                    inputs.put(entry, input);
                } else if (entry instanceof Paragraph paragraph) {
                    JTextArea text = new JTextArea(paragraph.text(), 0, COLUMNS);
                    text.setEditable(false);
                    text.setLineWrap(true);
                    text.setWrapStyleWord(true);
                    panel.add(text);
                }
            }
            // The call blocks until the user presses OK or Cancel or closes the window.
            int answer = JOptionPane.showConfirmDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                step.fail("Cancelled");
            }
            SequencedMap<DialogEntry, String> values = new LinkedHashMap<>();
            // JPasswordField extends JTextField, so it is tested first and read through
            // getPassword, which returns the masked text as characters.
            inputs.forEach((entry, input) -> values.put(entry, input instanceof JPasswordField password
                    ? new String(password.getPassword()) : input.getText()));
            return values;
        }
    }

    public interface DialogEntry {
    }

    public static class DialogTextField implements DialogEntry {

        private final String label;

        private final boolean masked;

        private DialogTextField(String label, boolean masked) {
            this.label = label;
            this.masked = masked;
        }
    }

    private record Paragraph(String text) implements DialogEntry {
    }
}
