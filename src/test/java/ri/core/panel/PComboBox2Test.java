/*
 * Checks that PComboBox2 keeps the values entered in it in user preferences under a key, newest
 * first and at most three. The text is read back trimmed, while the entry is stored as typed, and
 * a blank value is shown but never stored. The key is removed first so earlier runs leave no
 * entries, and all Swing work runs on the event thread.
 */
package ri.core.panel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PComboBox2Test
{
    @Test
    void enteredValueIsKeptAndStored() throws Exception
    {
        Preferences.userNodeForPackage(PComboBox2Test.class).remove("testEntries");
        SwingUtilities.invokeAndWait(() -> {
            // With the key removed, the list starts from the comma-separated defaults, so alpha is
            // shown first.
            PComboBox2 cbox = new PComboBox2(PComboBox2Test.class, "testEntries", 3, "alpha,beta");
            assertEquals("alpha", cbox.getText());

            JTextField editor = (JTextField) cbox.getEditor().getEditorComponent();
            editor.setText(" gamma ");
            editor.postActionEvent();                       // the user presses Enter
            assertEquals("gamma", cbox.getText());
            assertEquals("gamma", cbox.getItemAt(0).trim());
            assertEquals(3, cbox.getItemCount());

            cbox.setText(" ");                              // blank: shown, not stored
            assertEquals("", cbox.getText());
            cbox.setText("delta");

            // A second box on the same key reads the stored list. It holds delta, then gamma with
            // its spaces as typed, then alpha, and the blank entry is not among them.
            PComboBox2 again = new PComboBox2(PComboBox2Test.class, "testEntries", 3, "alpha,beta");
            assertEquals(3, again.getItemCount());          // max 3: beta dropped
            assertEquals("delta", again.getItemAt(0));
            assertEquals(" gamma ", again.getItemAt(1));
            assertEquals("alpha", again.getItemAt(2));
        });
    }
}
