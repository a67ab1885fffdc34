/*
 * Stand-in for the host's dialog callback: runs when a dialog's OK or Cancel button is pressed;
 * the dialog closes only when it answers true.
 */
package zendatra.gui;

import java.awt.event.ActionEvent;

public abstract class DialogCallback
{
  public abstract boolean handleDialogEvent(ActionEvent event);
}
