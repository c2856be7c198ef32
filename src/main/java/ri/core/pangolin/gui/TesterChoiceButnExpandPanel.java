package ri.core.pangolin.gui;

import javax.swing.JPanel;

/**
 * Type of the expansion panel field of TesterChoiceButn (nothing builds one).
 */
public class TesterChoiceButnExpandPanel extends JPanel {
}
