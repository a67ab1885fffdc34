/*
 * A checked exception ClientDataBinder throws when input ends before a line it needs.
 */
package com.zaltatro.data;

public class IdcParseException extends Exception
{

  public IdcParseException(String s)
  {
    super(s);
  }

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }
}
