/*
 * Holds process-wide static settings shared by all dialogs: the current directory, display colors,
 * browser version and platform flags. initProperties fills in the directory and platform flags
 * from system properties; the directory accessors then read or replace that one shared value.
 */
package com.zaltatro.commondlg;

import zendatra.common.FileUtils;

import java.awt.Color;
import java.util.Properties;

/**ContainerEnv contains properties of platform and browser
*/
public class ContainerEnv
{
	public static Properties m_props = new Properties();

	//is this initialized ok?
	public static boolean m_isInitialized = false;

	// Browser version information
	public static String m_browserVersion = null;

	//background/foreground color
	public static Color m_bgColor = null;
	public static Color m_fgColor = null;

	//last directory
	public static String m_currentDirectory = null;

	// Being on an MS platform is a semi-global. Many UIs may want to check.
	public static boolean m_isMSWindows = false;

	// Being in a Java plugin is a Global. 
	public static boolean m_isJavaPlugin = true;

	// Is it Mac ?
	public static boolean m_isMac = false;

	/** get/set information from host environment
	*/
	public static void initProperties()
	{
		// Working directory is the default; the Mac branch below overrides it.
		m_currentDirectory = FileUtils.getWorkingDir();
		
		// Lower-casing makes the substring tests case-insensitive.
		String os = System.getProperty("os.name").toLowerCase();
		// Windows is tested first, so at most one of m_isMSWindows and m_isMac is set here;
		// neither flag is ever reset to false.
		if (os.indexOf("windows") >= 0)
		{
			m_isMSWindows = true;
		}
		// Mac OSX
		else if (os.indexOf("mac os x") >= 0)
		{
			m_isMac = true;
			// Start in user's home dir
			m_currentDirectory = System.getProperty("user.home");
		}
	}
	
	public static String getCurrentDirectory()
	{
		return m_currentDirectory;
	}
	
	public static void setCurrentDirectory(String curDir)
	{
		m_currentDirectory = curDir;
	}

	public static Object idcVersionInfo(Object dummy) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
    }
}
