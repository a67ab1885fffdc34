/*
 * Stand-in for the host's pane panel, a panel that groups controls inside a window.
 */
package zendatra.gui;

import javax.swing.JPanel;

public class PanePanel extends JPanel
{
}
