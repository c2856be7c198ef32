/*
 * Presents a modal find-and-replace window over a caller's JTextArea and seeds the find field from
 * the area's current selection. The constructor builds the controls, packs the dialog, centres it
 * on the parent and shows it. Because the dialog is modal, the constructor does not return until
 * the dialog is closed. Both the replace and the replace-all buttons pass the two field texts to
 * doReplaceWords. That method walks the area's text with nextIndex, selects each hit and replaces
 * it, and its confirm flag decides whether the user is asked about each hit.
 */
package ri.core.rtpanel.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FindReplaceDialog extends JDialog
{  private static final int TEXTFIELD_WIDTH = 15;
   private JTextArea _tarea; 
   private JCheckBox _chkMatchCase = new JCheckBox("case sensitive");
   private JTextField _tfldFind = new JTextField(TEXTFIELD_WIDTH);
   private JTextField _tfldReplaceWith = new JTextField(TEXTFIELD_WIDTH);
   
   public FindReplaceDialog(Frame parent, JTextArea tarea)
   {  super(parent, "Find/Replace", true);
      _tarea = tarea;
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      guiInit();
      pack();
      setLocationRelativeTo(parent);
      // Being modal, this call blocks until close disposes the dialog, so all setup has to happen
      // before it.
      setVisible(true);      
   }
   
   private void guiInit()
   {  Box pnlControl = new Box(BoxLayout.Y_AXIS); 
      JButton butnReplace = new JButton("replace");
      JButton butnReplaceAll = new JButton("replace all");
      JButton butnClose = new JButton("close");
            
      pnlControl.add(_chkMatchCase);
      pnlControl.add(butnReplace);
      pnlControl.add(butnReplaceAll);
      pnlControl.add(butnClose);
      
      // CENTER
      JPanel pnlC = new JPanel(new BorderLayout());
      Box pnlCC = new Box(BoxLayout.Y_AXIS);
      pnlC.add(pnlCC, BorderLayout.NORTH);

      JPanel pnlC1 = new JPanel(new BorderLayout());
      JPanel pnlC2 = new JPanel(new BorderLayout());
      pnlCC.add(pnlC1);
      pnlCC.add(pnlC2);
      
      // getSelectedText returns null when nothing is selected, hence the fallback to an empty find
      // field.
      String selText = _tarea.getSelectedText();
      if(selText == null)
         selText = "";
      _tfldFind.setText(selText);          // if empty, this is allowed
      pnlC1.add(new JLabel("Find:"), BorderLayout.WEST);
      pnlC1.add(_tfldFind, BorderLayout.CENTER);
      pnlC2.add(new JLabel("Replace:"), BorderLayout.WEST);
      pnlC2.add(_tfldReplaceWith, BorderLayout.CENTER);

      _chkMatchCase.setToolTipText("Selected yields case sensitive find");
      _tfldFind.setToolTipText("Text to search for");
      _tfldReplaceWith.setToolTipText("Replacement text");
      
      // Close hides and disposes the dialog, matching what DISPOSE_ON_CLOSE does for the window's
      // own close control.
      butnClose.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e) { setVisible(false); dispose();}});
      
      butnReplace.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e) { doReplaceWords(_tfldFind.getText(), _tfldReplaceWith.getText(), true); }});

      butnReplaceAll.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e) { doReplaceWords(_tfldFind.getText(), _tfldReplaceWith.getText(), false); }});
      
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(pnlC, BorderLayout.CENTER);
      getContentPane().add(pnlControl, BorderLayout.EAST);
   }
   
   public void doReplaceWords(String findText, String replacementText, boolean confirm)
   {  
      if(findText != null && findText.isEmpty())
         return;                 // an empty search text would match at the same place forever
      int nextPos = 0;
      StringBuilder sb = new StringBuilder();
      int findPos = 0;
      while(nextPos >= 0)
      {  nextPos = nextIndex(_tarea.getText(), findText, findPos, _chkMatchCase.isSelected());
         if(nextPos < 0)
         {  continue;
         }
         int rtn = 0;
         _tarea.requestFocusInWindow();
         _tarea.setSelectionStart(nextPos);
         _tarea.setSelectionEnd(nextPos+findText.length());
         
         // Yes replaces, No skips this hit and Cancel stops the whole run. Closing the prompt
         // yields CLOSED_OPTION, which falls through like No.
         if(confirm)
            rtn = JOptionPane.showConfirmDialog(null, "Found: " + findText + "\nReplace with: " + replacementText, "Text Find & Replace", JOptionPane.YES_NO_CANCEL_OPTION);
         int advance = findText.length();
         if(!confirm || rtn == JOptionPane.YES_OPTION)
         {  String replacement = _tfldReplaceWith.getText();
            _tarea.replaceSelection(replacement);
            advance = replacement.length();     // continue searching after the inserted text
         }
         else if(rtn == JOptionPane.CANCEL_OPTION)
            return;
         // Advancing past the inserted text keeps the replacement from matching again. Finding "a"
         // in "ab" and replacing it with "aa" resumes the search at 2, so "aab" yields no further
         // hit.
         findPos = nextPos + advance; 
      }
   }
   /**
    * Convenience method to do the string operation of "indexOf".
    * Works like String.indexOf(...)
    */
   public int nextIndex(String input, String find, int start, boolean caseSensitive)
   {  int pos = -1;
      // Returns -1 for null arguments or for a start at or past the end, and that result is what
      // ends the replace loop at the end of the text. A case-insensitive search lowercases both
      // strings before calling indexOf.
      if(input == null || find == null || start >= input.length())
         return pos;
      if(caseSensitive)
         pos = input.indexOf(find, start);
      else
         pos = input.toLowerCase().indexOf(find.toLowerCase(), start);
      return pos;
   }
}
