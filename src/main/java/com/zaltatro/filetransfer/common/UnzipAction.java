/*
 * Callback that receives the full local path of each file just extracted from an archive.
 */
package com.zaltatro.filetransfer.common;

import zendatra.common.ServiceException;

public interface UnzipAction
{
    public void onUnzip(String path) throws ServiceException;

    public final static String IDC_VERSION_INFO =
    "releaseInfo=dev," +
    "releaseRevision=" +
        "$Rev: 78663 $";
}
