/*
 * Accepts the regular files whose names match m_fileFilter, a wildcard pattern ('*' for any run of
 * characters, '?' for one) compared without regard to case. "*.*" accepts every file, also one
 * whose name has no dot. Directories are not accepted: the dialog walks them on its own.
 */
package com.zaltatro.commondlg;

import zendatra.common.StringUtils;

import java.io.File;
import java.io.FilenameFilter;

public class WildCardFileFilter implements FilenameFilter
{
	/** The pattern; the dialog sets it lower-cased, e.g. "*.txt". */
	public String m_fileFilter = "*";

	public boolean accept(File dir, String name)
	{
		if (!new File(dir, name).isFile())
		{
			return false;
		}
		return m_fileFilter.equals("*.*") || StringUtils.matchEx(name, m_fileFilter, false, true);
	}
}
