/*
 * Declares one filter callback that receives a directory, the applet and an object array and
 * answers with a boolean.
 */
package com.zaltatro.commondlg;

import javax.swing.JApplet;

/**AppletFilterImplementor is used to apply customized filters
   for an applet.
*/
public interface AppletFilterImplementor
{
	public static final String IDC_VERSION_INFO = 
		"releaseInfo=dev,releaseRevision=$Rev: 78663 $";

	public boolean doFilter(String directory, JApplet applet, Object[] results);
}
