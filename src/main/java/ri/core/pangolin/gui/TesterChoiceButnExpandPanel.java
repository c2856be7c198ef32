package ri.core.pangolin.gui;

import javax.swing.JPanel;

/**
 * Panel type of TesterChoiceButn's expansion area (not built yet).
 */
public class TesterChoiceButnExpandPanel extends JPanel {
}
