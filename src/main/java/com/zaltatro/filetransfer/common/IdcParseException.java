/*
 * Checked exception that carries only a message; readStringsFromData and loadLocaleConfig declare
 * it.
 */
package com.zaltatro.filetransfer.common;

public class IdcParseException extends Exception
{

  public IdcParseException(String msg)
  {
    super(msg);
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }
}
