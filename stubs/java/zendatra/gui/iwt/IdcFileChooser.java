/*
 * Stand-in for the host's file chooser: the Swing one.
 */
package zendatra.gui.iwt;

import javax.swing.JFileChooser;

public class IdcFileChooser extends JFileChooser
{
}
