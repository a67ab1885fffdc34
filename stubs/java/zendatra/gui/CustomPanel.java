/*
 * Stand-in for the host's plain panel.
 */
package zendatra.gui;

import javax.swing.JPanel;

public class CustomPanel extends JPanel
{
}
