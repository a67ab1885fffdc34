/*
 * Stand-in for the host's dialog base class: a Swing dialog owned by a frame or another dialog.
 */
package zendatra.gui;

import java.awt.Dialog;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class CustomDialog extends JDialog
{
  public CustomDialog(JFrame owner, String title, boolean isModal)
  {
    super(owner, title, isModal);
  }

  public CustomDialog(Dialog owner, String title, boolean isModal)
  {
    super(owner, title, isModal);
  }
}
