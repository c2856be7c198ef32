/*
 * Checks that Emit prints to standard output until its text area is checked out, prints into that
 * area while it is out, and prints to standard output again after check-in. System.out is swapped
 * for a stream that keeps only this thread's bytes. The finally block restores the old stream and
 * checks the area back in, so later tests see the normal state.
 */
package ri.core.panel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EmitTest
{
    @Test
    void writesToStdoutUntilATextAreaIsCheckedOut() throws Exception
    {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread me = Thread.currentThread();
        // Only this thread's output is kept: threads of earlier tests may still print.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                if (Thread.currentThread() == me) out.write(b); else oldOut.write(b);
            }
        }, true));
        try {
            Emit.outNoCr("one ");
            Emit.out("two");
            assertEquals("one two" + "\n", out.toString());

            JPanel frame = new JPanel();
            Component area = Emit.checkoutTextArea(false);
            assertNotNull(area);
            assertNull(Emit.checkoutTextArea(false));        // already taken
            frame.add(area);
            Emit.clear();
            Emit.out("to the area");
            Emit.err("an error");
            // The empty task is queued behind any events posted earlier, so once invokeAndWait
            // returns, those events have run and the area can be read.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("to the area\nan error\n", Emit.getTextArea().getText());
            // Nothing written while the area was out went to standard output.
            assertEquals("one two\n", out.toString());

            // Check-in removes the area from the frame it was added to.
            Emit.checkinTextArea(frame);
            assertEquals(0, frame.getComponentCount());
            Emit.out("back");
            assertEquals("one two\nback\n", out.toString());
        } finally {
            System.setOut(oldOut);
            Emit.checkinTextArea(null);
        }
    }
}
