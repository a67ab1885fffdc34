/*
 * Decoding hook that PostResultSet calls on lines it reads; PostData implements it.
 */
package com.zaltatro.filetransfer.common;

import java.io.IOException;

public interface PostDecoder
{
	String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 78776 $";
	String decode(String in) throws IOException;
}
