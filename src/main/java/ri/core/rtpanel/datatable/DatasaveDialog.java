/*
 * Modal Swing dialog that exports the data behind a database file and a RowColModel as CSV, TSV,
 * STDF or RITdb, either to a chosen file or to the Guru store by way of a temporary file. Callers
 * set it up through setSaveMode, setDatabase, setDefaultSavePath, setSaveAttributes and
 * setCsvScript before showing it, and the radio-button listeners keep the title, the settings card
 * and the option panels in step through setupTheTitle and setupEnables. The Save button runs
 * doSave, which picks a Datasave_ writer, normalizes the output extension, writes the file,
 * optionally uploads it to Guru, and hides the dialog on success. While doSave runs, a thread
 * started by waitForSave polls the volatile dataSaved flag and shows an elapsed-time message until
 * the flag is set. Hiding the dialog clears the filename field, so each showing starts with no
 * filename unless one is set again.
 */
package ri.core.rtpanel.datatable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.panel.RiMessageDialog;
import ri.core.util.Csv;
import ri.core.util.StringManip;

import rtalk.RtalkEmitLogger;
import rtalk.util.RtalkLoggerInterface;

@SuppressWarnings("serial")
public class DatasaveDialog extends JDialog
{
    /**
     * Passed to the CSV and TSV writers only; the STDF and RITdb writers are built from the
     * database file alone.
     */
    private RowColModel _rowColModel = null;

    private JRadioButton _rdoCsv = new JRadioButton("CSV");
    private JRadioButton _rdoTsv = new JRadioButton("TSV");
    private JRadioButton _rdoStdf = new JRadioButton("STDF");
    private JRadioButton _rdoRitdb = new JRadioButton("RITdb");
    private JRadioButton _rdoFile = new JRadioButton("File");
    private JRadioButton _rdoGuru = new JRadioButton("Guru");
    /**
     * Read only by the CSV and TSV writers, and enabled by setupEnables only while one of those
     * formats is selected.
     */
    private JCheckBox _chkTranspose = new JCheckBox("Transpose CSV", false);
    /**
     * These three STDF options become entries in the settings map in doSave; note that this box
     * maps to the key "repeatTestNames".
     */
    private JCheckBox _chkRepeatLimits = new JCheckBox("Repeat Limits", false);
    private JCheckBox _chkRepeatDataNames = new JCheckBox("Repeat Data Names", false);
    private JCheckBox _chkIncludeEmptyTests = new JCheckBox("Include Empty Tests", false);

    /**
     * Kept so that waitForSave can place its progress dialog on the parent's frame.
     */
    JComponent _parent = null;
    /**
     * doSave joins this directory field and the filename field into the output path; a blank
     * directory resolves to the working directory.
     */
    private JTextField _tfldSavePath = new JTextField();
    private JTextField _tfldSaveFilename = new JTextField();
    /**
     * Accepts files and directories, because doSelectFile turns a picked folder into a file inside
     * it.
     */
    private JFileChooser _fileChooser = new JFileChooser();
    /**
     * Source database handed to every writer; it stays null until setDatabase is called.
     */
    private File _ritdbFile = null;
    private JLabel _lblDatabaseName = new JLabel("-");
    private JLabel _lblDatabaseLocation = new JLabel("-");
    
    private static final String BASE_TITLE = "Save Data";
    
    /**
     * Switches _pnlSettings between the "file" and "guru" cards, so only one destination's
     * settings show at a time.
     */
    private CardLayout _clayoutSettings = new CardLayout();
    private JPanel _pnlSettings;
    
    /**
     * Holds one key=value attribute per line, which doSave parses into a KeyValMap for Guru saves.
     */
    private JTextArea _tareaGuruKeys = new JTextArea();
    private boolean _guruKeysAreEditable = false;
    /**
     * Null means the CSV writer gets no script override; setCsvScript turns a blank script into
     * null.
     */
    private String _csvSaveScriptOverride = null;
    
    /**
     * _pnlSelect1 holds the format buttons, _pnlSelect2 the destination buttons, _pnlSelect3 the
     * CSV emit option and _pnlSelect4 the STDF options.
     */
    private JPanel _pnlSelect1 = new JPanel();
    private JPanel _pnlSelect2 = new JPanel();
    private JPanel _pnlSelect3 = new JPanel();
    private JPanel _pnlSelect4 = new JPanel();
    
    /**
     * Static and filled lazily on the first save, so all dialogs share one set of extensions that
     * are stripped before the chosen format's own extension is added.
     */
    private static HashSet<String> _removeTheseExtensions = null;
    
    /**
     * Handed only to the STDF writer.
     */
    private RtalkLoggerInterface _logger = null;
    
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    
    public DatasaveDialog(JComponent parent, RowColModel rowColModel)
    {
        // Builds the components, positions the dialog near the parent, then packs it; this
        // constructor logs through a new RtalkEmitLogger.
        super(PanelUtil.getFrameFor(parent), "Save Data", true);
        _rowColModel = rowColModel;
        _logger = new RtalkEmitLogger();

        // Enabling window events lets processWindowEvent see WINDOW_CLOSING, so the close box also
        // goes through doClose and clears the filename.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        guiInit();
        setLocationRelativeTo(parent);
        _parent = parent;
        
        pack();
    }

    /**
     * Same as the other constructor, except that the caller supplies the logger used by STDF
     * saves.
     */
    public DatasaveDialog(JComponent parent, RowColModel rowColModel, RtalkLoggerInterface logger)
    {
        super(PanelUtil.getFrameFor(parent), "Save Data", true);
        _rowColModel = rowColModel;
        _logger = logger;

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        guiInit();
        setLocationRelativeTo(parent);
        _parent = parent;
        
        pack();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    
    /**
     * Initialize components.
     */
    private void guiInit()
    {
        // One chooser, labelled "Select", serves for picking either an output file or a folder to
        // save into.
        _fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        _fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        _fileChooser.setApproveButtonText("Select");
        _fileChooser.setDialogTitle("Select a file or folder");

        // Two separate groups, so one format and one destination can be selected at the same time.
        ButtonGroup group = new ButtonGroup();
        group.add(_rdoCsv);
        group.add(_rdoTsv);
        group.add(_rdoStdf);
        group.add(_rdoRitdb);
        
        group = new ButtonGroup();
        group.add(_rdoFile);
        group.add(_rdoGuru);
        
        Box pnlN = new Box(BoxLayout.Y_AXIS);
        Box pnlN1 = new Box(BoxLayout.Y_AXIS);
        pnlN1.setBorder(new TitledBorder("Input File:"));
        JPanel pnl = new JPanel(new FlowLayout());
        pnl.add(_lblDatabaseName);
        pnlN1.add(pnl);
        
        pnl = new JPanel(new FlowLayout());
        Font font = _lblDatabaseLocation.getFont();
        // The location label is drawn 3 points smaller than the default, e.g. 12 pt becomes 9 pt,
        // to set it below the database name.
        Font smallerFont = new Font(font.getName(), font.getStyle(), font.getSize() - 3);
        _lblDatabaseLocation.setFont(smallerFont);
        pnl.add(_lblDatabaseLocation);
        pnlN1.add(pnl);
        pnlN.add(pnlN1);
        
        JPanel pnlA = new JPanel();
        JPanel pnlB = new JPanel();
        pnlN.add(pnlA);
        pnlN.add(pnlB);

        _pnlSelect1.setBorder(new TitledBorder("Output File Format"));
        _pnlSelect1.add(_rdoCsv);
        _pnlSelect1.add(_rdoTsv);
        _pnlSelect1.add(_rdoStdf);
        _pnlSelect1.add(_rdoRitdb);
        pnlA.add(_pnlSelect1);

        _pnlSelect2.setBorder(new TitledBorder("Destination"));
        _pnlSelect2.add(_rdoFile);
        _pnlSelect2.add(_rdoGuru);
        pnlA.add(_pnlSelect2);
        
        _pnlSelect3.setBorder(new TitledBorder("Emit"));
        _pnlSelect3.add(_chkTranspose);
        pnlB.add(_pnlSelect3);
        
        _pnlSelect4.setBorder(new TitledBorder("STDF Settings"));
        _pnlSelect4.add(_chkRepeatLimits);
        _pnlSelect4.add(_chkRepeatDataNames);
        _pnlSelect4.add(_chkIncludeEmptyTests);
        pnlB.add(_pnlSelect4);
        
        // Card panel whose "file" and "guru" cards are switched by setupTheTitle when the
        // destination changes.
        _pnlSettings = new JPanel(_clayoutSettings);
        pnlN.add(_pnlSettings);
        
        JPanel pnlFileSettings = new JPanel(new BorderLayout());
        pnlFileSettings.setBorder(new TitledBorder("Save to:"));
        Box pnlFS1 = new Box(BoxLayout.Y_AXIS);
        JPanel pnlFS2 = new JPanel();
        pnlFileSettings.add(pnlFS1, BorderLayout.NORTH);
        pnlFileSettings.add(pnlFS2, BorderLayout.SOUTH);
        JPanel pnlFS1a = new JPanel(new BorderLayout());
        JPanel pnlFS1b = new JPanel(new BorderLayout());
        pnlFS1.add(pnlFS1a);
        pnlFS1.add(pnlFS1b);
        pnlFS1a.add(new JLabel("Directory"), BorderLayout.WEST);
        pnlFS1a.add(_tfldSavePath, BorderLayout.CENTER);
        pnlFS1b.add(new JLabel("Filename"), BorderLayout.WEST);
        pnlFS1b.add(_tfldSaveFilename, BorderLayout.CENTER);
        JButton butnSelectFile = new JButton("Select Output File");
        pnlFS2.add(butnSelectFile);
        _pnlSettings.add("file", pnlFileSettings);
        
        JPanel pnlGuruSettings = new JPanel(new BorderLayout());
        JLabel lblGuruKeys = new JLabel("Guru Keys:");
        pnlGuruSettings.add(lblGuruKeys, BorderLayout.WEST);
        pnlGuruSettings.add(new JScrollPane(_tareaGuruKeys), BorderLayout.CENTER);
        // Starts read-only; setSaveAttributes makes the keys editable.
        _tareaGuruKeys.setEditable(_guruKeysAreEditable);
        _tareaGuruKeys.setRows(5);
        _pnlSettings.add("guru", pnlGuruSettings);
        
        JPanel pnlS = new JPanel();
        JButton butnSave = new JButton("Save");
        pnlS.add(butnSave);
        JButton butnClose = new JButton("Close");
        pnlS.add(butnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlN, BorderLayout.NORTH);
        getContentPane().add(pnlS, BorderLayout.SOUTH);

        // - - - - - - - - - - - - - - - - - - - - - - 
        // EventHandlers
        // - - - - - - - - - - - - - - - - - - - - - - 
        
        butnSelectFile.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doSelectFile();
            }
        });

        butnSave.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Order matters here: the flag is reset before waitForSave so its thread starts
                // polling, doSave then runs on this event thread, and setting the flag afterwards
                // ends the poll loop and closes the progress dialog.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                dataSaved = false;
                waitForSave();
                doSave();
                dataSaved = true;
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
 
            }
        });
        
        butnClose.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doClose();
            }
        });
        
        // All six format and destination buttons share this handler body, so the title, the
        // settings card and the option panels always follow the current selection.
        _rdoCsv.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setupTheTitle();
                setupEnables();
            }
        });

        _rdoTsv.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setupTheTitle();
                setupEnables();
            }
        });
        
        _rdoStdf.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setupTheTitle();
                setupEnables();
            }
        });
        
        _rdoRitdb.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setupTheTitle();
                setupEnables();
            }
        });
        
        _rdoFile.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setupTheTitle();
                setupEnables();
            }
        });
        
        _rdoGuru.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setupTheTitle();
                setupEnables();
            }
        });

        // setSelected fires no action events, so the title and the option panels are first brought
        // into line by setSaveMode or by a user click.
        _rdoCsv.setSelected(true);
        _rdoFile.setSelected(true);
        
        _clayoutSettings.show(_pnlSettings, "file");
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Make this visible or not.  If changing to not visible, ensures that filename
     * length is set to zero (0).
     */
    @Override
    public void setVisible(boolean visible)
    {
        // Clearing the filename on hide means a later setDatabase will fill it again, since
        // setDatabase only writes a blank field.
        if (!visible)
        {
            _tfldSaveFilename.setText("");
        }
        super.setVisible(visible);
    }
    
    /**
     * Setup the title so that it reflects the options selected.
     */
    private void setupTheTitle()
    {
        // Builds the title from destination and format; for example Guru with STDF gives "Save
        // Data to Guru - STDF Format". Choosing the destination also flips the settings card.
        String dest;
        if (_rdoFile.isSelected())
        {
            dest = " to File";
            _clayoutSettings.show(_pnlSettings, "file");
        }
        else if (_rdoGuru.isSelected())
        {
            dest = " to Guru";
            _clayoutSettings.show(_pnlSettings, "guru");
        }
        else
        {
            dest = "";
        }
        
        String type;
        if (_rdoCsv.isSelected())
        {
            type = " - CSV Format";
        }
        else if (_rdoTsv.isSelected())
        {
            type = " - TSV Format";
        }
        else if (_rdoStdf.isSelected())
        {
            type = " - STDF Format";
        }
        else if (_rdoRitdb.isSelected())
        {
            type = " - RITdb Format";
        }
        else
        {
            type = "";
        }
        
        setTitle(BASE_TITLE + dest + type);
    }
    
    /**
     * Setup whether needed components are enabled based on what's been selected.
     */
    private void setupEnables()
    {
        // CSV and TSV share the emit panel; each option panel is shown, and its checkboxes
        // enabled, only while its format is selected.
        boolean saveCsv = _rdoCsv.isSelected() || _rdoTsv.isSelected();
        boolean saveStdf = _rdoStdf.isSelected();
        @SuppressWarnings("unused")
        boolean saveRitdb = _rdoRitdb.isSelected();
        @SuppressWarnings("unused")
        boolean saveFile = _rdoFile.isSelected();
        @SuppressWarnings("unused")
        boolean saveGuru = _rdoGuru.isSelected();
        
        _pnlSelect3.setVisible(saveCsv);
        _pnlSelect4.setVisible(saveStdf);
        
        _chkRepeatLimits.setEnabled(saveStdf);
        _chkRepeatDataNames.setEnabled(saveStdf);
        _chkIncludeEmptyTests.setEnabled(saveStdf);
        _chkTranspose.setEnabled(saveCsv);
    }
    
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Set the modes that are allowed.  If a mode is allowed, its radio button
     * is displayed and enabled.  TSV is allowed whenever CSV is allowed.
     * If only one of the formats is allowed, it is selected and the format
     * selection panel is hidden.
     * 
     * @param saveCsvAllowed True if save as CSV (and TSV) is allowed; otherwise false
     * @param saveStdfAllowed True if save as STDF is allowed; otherwise false
     * @param saveRitdbAllowed True if save as RITdb is allowed; otherwise false
     * @param saveFileAllowed True if save to file is allowed; otherwise false
     * @param saveGuruAllowed True if Guru is allowed; otherwise false
     */
    public void setSaveMode(boolean saveCsvAllowed, 
                            boolean saveStdfAllowed, 
                            boolean saveRitdbAllowed, 
                            boolean saveFileAllowed, 
                            boolean saveGuruAllowed)
    {
        // TSV is allowed exactly when CSV is, so both share one flag.
        boolean saveTsvAllowed = saveCsvAllowed;
        
        // Preselects by priority: CSV, then STDF, then RITdb, and file before Guru; if none is
        // allowed, the earlier selection stays as it was.
        if (saveCsvAllowed)
        {
            _rdoCsv.setSelected(true); // default is CSV
        }
        else if (saveStdfAllowed)
        {
            _rdoStdf.setSelected(true);
        }
        else if (saveRitdbAllowed)
        {
            _rdoRitdb.setSelected(true);
        }
        if (saveFileAllowed)
        {
            _rdoFile.setSelected(true); // default is file
        }
        else if (saveGuruAllowed)
        {
            _rdoGuru.setSelected(true);
        }

        // Hides and disables every format button first, so only the allowed ones are shown again
        // below.
        _rdoCsv.setVisible(false);
        _rdoTsv.setVisible(false);
        _rdoStdf.setVisible(false);
        _rdoRitdb.setVisible(false);
        _rdoCsv.setEnabled(false);
        _rdoTsv.setEnabled(false);
        _rdoStdf.setEnabled(false);
        _rdoRitdb.setEnabled(false);
        
        _pnlSelect3.setVisible(saveCsvAllowed);
        _pnlSelect4.setVisible(saveStdfAllowed);
        
        if (saveCsvAllowed)
        {
            _pnlSelect1.setVisible(true);
            _rdoCsv.setVisible(true);
            _rdoCsv.setEnabled(true);
        }
        if (saveTsvAllowed)
        {
            _pnlSelect1.setVisible(true);
            _rdoTsv.setVisible(true);
            _rdoTsv.setEnabled(true);
        }
        if (saveStdfAllowed)
        {
            _pnlSelect1.setVisible(true);
            _rdoStdf.setVisible(true);
            _rdoStdf.setEnabled(true);
        }
        if (saveRitdbAllowed)
        {
            _pnlSelect1.setVisible(true);
            _rdoRitdb.setVisible(true);
            _rdoRitdb.setEnabled(true);
        }

        // Because TSV mirrors CSV, allowing CSV always counts at least 2; the format panel is
        // hidden only when CSV is off and at most one of STDF or RITdb is on, e.g. (false, true,
        // false) counts 1 and leaves STDF preselected with no buttons shown.
        int enabledCnt = (saveCsvAllowed ? 1 : 0)
                         + (saveTsvAllowed ? 1 : 0)
                         + (saveStdfAllowed ? 1 : 0)
                         + (saveRitdbAllowed ? 1 : 0);
        if (enabledCnt <= 1) // only one is allowed so don't show the radio buttons
        {
            _pnlSelect1.setVisible(false);
        }
        // The destination panel appears only when there is a real choice; with one destination
        // that button was already preselected above.
        if (saveFileAllowed && saveGuruAllowed) // let user choose between them
        {
            _rdoFile.setEnabled(true);
            _rdoGuru.setEnabled(true);
            _pnlSelect2.setVisible(true);
        }
        else // at most one is allowed, so no choice to offer
        {
            _rdoFile.setEnabled(false);
            _rdoGuru.setEnabled(false);
            _pnlSelect2.setVisible(false);
        }
        
        // Needed because the programmatic setSelected calls above do not trigger the radio
        // listeners.
        setupTheTitle();
        setupEnables();
    }

    /**
     * Set the database and default the save filename to its name.
     * 
     * @param ritdbFile The file of the database
     */
    public void setDatabase(File ritdbFile)
    {
        // ritdbFile must not be null, since getName is called on it straight away.
        _ritdbFile = ritdbFile;
        
        _lblDatabaseName.setText(_ritdbFile.getName());
        
        String path;
        // Falls back to the absolute path when canonical resolution fails, so the location label
        // is always filled.
        try
        {
            path = _ritdbFile.getCanonicalPath();
        }
        catch (Exception e)
        {
            path = _ritdbFile.getAbsolutePath();
        }
        _lblDatabaseLocation.setText("(Location: " + path + ") ");
        
        // Fills the filename only when it is blank, so a name already set by setDefaultSavePath or
        // typed by the user wins.
        if (_tfldSaveFilename.getText().trim().length() == 0) // when one has not defaulted
        {
            _tfldSaveFilename.setText(_lblDatabaseName.getText());
        }
        
        // Repacks because the new label texts can change the dialog's preferred width.
        pack();
    }

    /**
     * Set the full path provided.
     * 
     * @param fullPath The full path to default
     *        (if just a directory will leave filename empty)
     */
    public void setDefaultSavePath(String fullPath)
    {
        // Both fields are cleared first; an existing directory fills only the path, and anything
        // else fills the name plus its parent's canonical path, e.g. "/data/out.csv" gives
        // "out.csv" and "/data", while a bare "out.csv" has no parent and leaves the path blank.
        File f = new File(fullPath);
        
        _tfldSaveFilename.setText("");
        _tfldSavePath.setText("");

        try
        {

            if (f.isDirectory())
            {
                _tfldSavePath.setText(f.getCanonicalPath());
            }
            else
            {
                _tfldSaveFilename.setText(f.getName());
                File parent = f.getParentFile();
                if (parent != null)
                {
                    _tfldSavePath.setText(parent.getCanonicalPath());
                }
                else
                {
                    _tfldSavePath.setText("");
                }
            }
        }
        catch (IOException e)
        {
            // Leave blank
        }
    }

    /**
     * Set the save attributes.
     * 
     * @param saveAttributes The save attributes are required for saving.  Each
     *      attribute ends with (&#92;n) or (&#92;u001E)
     */
    public void setSaveAttributes(String saveAttributes)
    {
        // A null argument gives an empty key list, but the area is made editable in both branches
        // so keys can be entered by hand.
        if (saveAttributes == null)
        {
            _tareaGuruKeys.setText("");
            _guruKeysAreEditable = true;
        }
        else
        {
            String s = saveAttributes;
            
            StringBuilder sb = new StringBuilder(s.replaceAll("\u001e", "\n"));
            
            if (sb.length() > 0 && sb.charAt(0) == '\n')
            {
                sb.deleteCharAt(0);
            }
            
            _tareaGuruKeys.setText(sb.toString());
            _guruKeysAreEditable = true;
        }
        
        _tareaGuruKeys.setEditable(_guruKeysAreEditable);
    }
    
    /**
     * Set the CSV script to control how the columns are parsed and emitted.
     * @param script The script
     */
    public void setCsvScript(String script)
    {
        // A script that is only whitespace counts as no script.
        if (script != null && script.trim().length() == 0)
        {
            script = null;
        }
        _csvSaveScriptOverride = script;
    }
    
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void doSelectFile()
    {
        // A blank directory field defaults to ".", so the chooser opens in the working directory.
        String savePath = _tfldSavePath.getText().trim();
        
        if (savePath.length() == 0)
        {
            savePath = ".";
        }
        String saveFilename = _tfldSaveFilename.getText().trim();
        
        File dir = new File(savePath);
        
        String path;
        try
        {
            path = dir.getCanonicalPath();
        }
        catch (Exception e)
        {
            path = dir.getAbsolutePath();
        }
        
        // savePath is never blank by this point, so this always yields the resolved directory plus
        // a separator plus the filename, which may be empty.
        String saveFullPath = savePath.length() == 0
                                  ? saveFilename
                                  : path + File.separator + saveFilename;
                                  
        File saveFile = new File(saveFullPath);

        // Creates a missing directory so that the chooser can open in it; this happens even if the
        // user then cancels.
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        _fileChooser.setCurrentDirectory(dir);
        _fileChooser.setSelectedFile(saveFile);
        
        // Only CANCEL_OPTION returns here; otherwise the selected file is used.
        int result = _fileChooser.showOpenDialog(this);
        if(result == JFileChooser.CANCEL_OPTION)
        {
            return;
        }
        File f = _fileChooser.getSelectedFile();
        if (f == null)
        {
            return;
        }

        // When a folder is picked, the file inside it takes the current filename, or "noname_"
        // plus the Date text if that is blank; doSave later passes the name through
        // pathnameFilter.
        String defaultSaveFilename = _tfldSaveFilename.getText().trim();
        if (defaultSaveFilename.length() == 0)
        {
            defaultSaveFilename = "noname_" + new Date();
        }
        // Stays empty if canonical resolution fails, in which case a picked folder becomes a path
        // directly under the root separator.
        String pathname = "";
        
        try
        {
            pathname = f.getCanonicalPath();
        }
        catch (IOException e)
        {
            // Leave blank
        }
        
        if (f.isDirectory())
        {
            f = new File(pathname + File.separator + defaultSaveFilename);
        }
        // The directory field always takes the chosen file's parent, but the filename field
        // changes only when the new name is not blank.
        _tfldSavePath.setText(f.getParent());
        
        String s  = f.getName();
        if (s.trim().length() > 0)
        {
            _tfldSaveFilename.setText(s);
        }
    }
    
    private void doClose()
    {
        setVisible(false);
    }
    
    private void doSave()
    {
        // The selections are read once, so the whole save uses one consistent choice.
        boolean doCsv = _rdoCsv.isSelected();
        boolean doTsv = _rdoTsv.isSelected();
        boolean doStdf = _rdoStdf.isSelected();
        boolean doRitdb = _rdoRitdb.isSelected();
        boolean doFile = _rdoFile.isSelected();
        boolean doGuru = _rdoGuru.isSelected();
        
        File outFile = null;
        KeyValMap guruKeys = null;
        
        if (doFile)
        {
            // The filtered name is joined to the directory made absolute against the working
            // directory; a blank filename gives the directory itself.
            String name = StringManip.pathnameFilter(_tfldSaveFilename.getText().trim());
            
            outFile = new File(new File(_tfldSavePath.getText().trim()).getAbsoluteFile(), name);
            // When the result is an existing directory, e.g. with a blank filename, the chooser is
            // opened and the path is rebuilt from the fields it updated.
            if (outFile.isDirectory())
            {
                doSelectFile();
                
                name = StringManip.pathnameFilter(_tfldSaveFilename.getText().trim());
                outFile = new File(new File(_tfldSavePath.getText().trim()).getAbsoluteFile(), name);
            }
        }
        else if (doGuru)
        {
            // Guru saves need attribute text; each line becomes one KeyValMap entry, and both
            // ri.sys.ObjClass and ri.sys.ObjFormat must be present, or an error is shown and
            // nothing is written.
            String s = _tareaGuruKeys.getText();
            
            if (s == null || s.length() == 0)
            {
                JOptionPane.showMessageDialog(this, "Cannot Save Guru File with no Attributes", "Guru File Save", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            guruKeys = new KeyValMap(Csv.toArray(s, '\n'));
            
            if (!GuruHelper.hasAllRequiredKeys(guruKeys, "ri.sys.ObjClass,ri.sys.ObjFormat"))
            {
                JOptionPane.showMessageDialog(this, "Cannot Save Guru File with missing Attributes. " +
                                                    "Only has:\n" + guruKeys.toStringAbbrev(),
                                                    "Guru File Save", 
                                                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Guru output is first written to this fixed name relative to the working directory
            // and then read back as bytes for upload.
            outFile = new File("$tempGuruSave$");
        }
        
        // A path that is still a directory, or no destination at all, falls through to the
        // filename warning.
        if (outFile != null && !outFile.isDirectory())
        {
            Datasave_ ds = null;
            
            try
            {
                if (_removeTheseExtensions == null)
                {
                    _removeTheseExtensions = new HashSet<>(Arrays.asList(".std", 
                                                                         ".stdf", 
                                                                         ".csv", 
                                                                         ".tsv", 
                                                                         ".sqlite",
                                                                         ".ritdb"));
                }
                

                // Drops a known extension, case-insensitively, before adding the format's own:
                // "/out/Run1.STDF" saved as CSV becomes "/out/Run1.csv", while "run.txt" becomes
                // "run.txt.csv".
                String outPath = outFile.getCanonicalPath();
                // The dot is searched for across the whole path, so "/a.b/run" yields ".b/run",
                // which is not in the set, and the path is kept as it is.
                int p = outPath.lastIndexOf('.');
                String ext = (p >= 0 ? outPath.substring(p) : "").toLowerCase();
                
                if (_removeTheseExtensions.contains(ext))
                {
                    outPath = outPath.substring(0, p);
                }
                                
                // CSV and TSV use the same writer and differ only in the separator, "," or tab.
                if (doCsv)
                {
                    ds = new Datasave_Csv(_ritdbFile, 
                                          _rowColModel, 
                                          _csvSaveScriptOverride, 
                                          ",", 
                                          _chkTranspose.isSelected());
                    outPath += (".csv");
                }
                else if (doTsv)
                {
                    ds = new Datasave_Csv(_ritdbFile, 
                                          _rowColModel, 
                                          _csvSaveScriptOverride, 
                                          "\t",
                                          _chkTranspose.isSelected());
                    outPath += (".tsv");
                }
                else if (doStdf)
                {
                    // Only the checked options go into the map, each as "true"; unchecked ones are
                    // left out rather than set to false.
                    Map<String,String> settings = new HashMap<String, String>();
                    if (_chkRepeatLimits.isSelected())
                    {
                        settings.put("repeatLimits", "true");
                    }
                    if (_chkRepeatDataNames.isSelected())
                    {
                        settings.put("repeatTestNames", "true");
                    }
                    if (_chkIncludeEmptyTests.isSelected())
                    {
                        settings.put("includeEmptyTests", "true");
                    }
                    ds = new Datasave_Stdf(_ritdbFile, settings, _logger);
                    outPath += (".stdf");
                }
                else if (doRitdb)
                {
                    ds = new Datasave_DbCopy(_ritdbFile, true);
                    outPath += (".ritdb");
                }
                else
                {
                    JOptionPane.showMessageDialog(this, "No output format (CSV, TSV, STDF, RITdb) selected", "ERROR Output Format", JOptionPane.ERROR_MESSAGE);
                }
                
                // Writes to the normalized path, which ends with the extension of the selected
                // format.
                ds.saveTo(new File(outPath));
                
                // For Guru, the bytes just written are read back from disk and saved with the
                // parsed keys, using this dialog's frame as parent.
                if (doGuru && guruKeys != null)
                {
                    GuruMgr guru = GuruAccess.instance();
                    byte[] content = GuruMgr.objRetrieveFromFileSystem(new File(outPath));
                    
                    GuruHelper.save(guru, 
                                    PanelUtil.getFrameFor(this),
                                    guruKeys,
                                    content,
                                    null, 
                                    null);
                }
                
                // Hides the dialog only after a successful save; on an error the dialog stays open
                // with its settings so the user can retry.
                doClose();
            }
            catch (Exception e)
            {
                Emit.out("Error saving data: " + e.getMessage());
                e.printStackTrace();
                
                JOptionPane.showMessageDialog(this, "Error Saving File: " + e.getMessage(), "Saving File", JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                // The writer is closed on both success and failure.
                if (ds != null)
                {
                    ds.close();
                }
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Please enter File Name", "Saving File", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // The default close handling runs first, then doClose hides the dialog and clears the
        // filename.
        super.processWindowEvent(e);
        
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            doClose();
        }
    }

    /**
     * Shows a button-less "PLEASE WAIT" message dialog that a one-shot Swing Timer disposes after
     * waitTime milliseconds; its run method does nothing.
     */
    public class AutoDismiss extends Thread implements Runnable, ActionListener
    {

        private JDialog dialog;

        public AutoDismiss(JDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Called by the Timer on the event thread; disposing the dialog ends the blocking
            // setVisible in showMessageDialog.
            this.dialog.dispose();
        }

        public void showMessageDialog(Component parentComponent, Object message, int waitTime)
        {
            JOptionPane optionPane = new JOptionPane(message);
            // An empty options array removes the buttons, so only the timer can close the dialog.
            optionPane.setOptions(new Object[]{});
            UIManager.getString("OptionPane.messageDialogTitle");
            JDialog dialog = optionPane.createDialog(parentComponent,"PLEASE WAIT");
            // setRepeats(false) makes the timer fire once, e.g. 2000 closes the dialog after about
            // two seconds.
            Timer timer = new Timer(waitTime, new AutoDismiss(dialog));
            timer.setRepeats(false);
            timer.start();
            if (dialog.isDisplayable())
            {
                dialog.setVisible(true);
            }
        }

        @Override
        public void run()
        {
        }
    }
    
    /**
     * Volatile because the Save handler writes it on the event thread while the waitForSave thread
     * reads it in its loop.
     */
    private volatile boolean dataSaved = false;
    
    /**
     * Returns at once if the flag is already set; otherwise starts a thread that shows elapsed
     * time until the Save handler sets it.
     */
    private void waitForSave()
    {
        if (this.dataSaved)
        { 
            return;
        }
        
        new Thread()
        {
           @Override
            public void run()
           {
               // t0 marks when polling began, so every label update shows time since the save
               // started.
               long t0 = System.currentTimeMillis();
                    
               if (!DatasaveDialog.this.dataSaved)
               {
                   RiMessageDialog msgDialog = null;
                   
                   try
                   {
                       JLabel msgLabel = new JLabel("Time Elapsed = " + "0" + " ms");
                       JPanel msgPanel = new JPanel();
                       msgPanel.add(msgLabel);
                       // A message dialog placed on the parent's frame, holding a label that the
                       // loop below updates.
                       msgDialog = new RiMessageDialog(PanelUtil.getFrameFor(DatasaveDialog.this._parent),
                                                     "WAITING TO SAVE DATA",
                                                     msgPanel,
                                                     JOptionPane.DEFAULT_OPTION,
                                                     false);
                       
                       // Sleeps 500 ms per pass, so the label reads about 500, 1000, 1500 ms and
                       // so on; the loop runs at least once and ends when dataSaved is true.
                       do
                       {
                           try { Thread.sleep(500); } catch (Exception e) { }
                           long t1 = System.currentTimeMillis();
                           if (msgDialog != null && msgDialog.isDisplayable())
                           {
                               msgLabel.setText("Time Elapsed = " + (t1-t0) + " ms");
                               msgPanel.invalidate();
                               msgDialog.repaint();
                           }
                           
                           System.out.println("waiting - " + (t1-t0) + "ms");
                       }
                       while (!DatasaveDialog.this.dataSaved);
                   }
                   finally
                   {
                       // Disposes the progress dialog however the loop ends.
                       msgDialog.dispose();
                   }
               }
           }
        }.start();
    }
    
    /**
     * Manual test entry point: STDF only, saved to file, with record-separated attributes and the
     * database taken from the first argument.
     */
    public static void main(String[] args)
    {
        DatasaveDialog d = new DatasaveDialog(null,null);
        
        String saveAttribs = "ri.sys.ObjClass=RiDataLog\u001eri.sys.Title=AAA\u001eri.sys.Type=trial";
        d.setSaveAttributes(saveAttribs);
        // With only STDF allowed the format count is 1 and only file is allowed, so both the
        // format and destination panels are hidden.
        d.setSaveMode(false, true, false, true, false);
        
        d.setDatabase(new File(args.length > 0 ? args[0] : "/Users/exampleuser/Downloads/sample_r1.sqlite"));
        // DISPOSE_ON_CLOSE makes the default close handling dispose the dialog before
        // processWindowEvent calls doClose.
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setVisible(true);
    }
}
