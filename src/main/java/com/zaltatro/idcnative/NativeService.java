/*
 * Declares a native call taking a service name and string parameters, returning a string.
 */
package com.zaltatro.idcnative;

public class NativeService 
{
    public native String nativeService(String serviceName, String[] params) throws Exception;
    public static Object idcVersionInfo(Object obj) { return "releaseInfo=dev,releaseRevision=$Rev: 66643 $"; };
}
