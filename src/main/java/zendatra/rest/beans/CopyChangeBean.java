/*
 * Holds the optional body of a copy request: dDocName names the new copy, and every other
 * property is a metadata value for it (getValues), kept in the order given.
 */
package zendatra.rest.beans;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;

/**
 * Bean for the changes applied to a copied revision.
 */
public class CopyChangeBean extends GenericBean
{
  private String dDocName;

  public String getdDocName()
  {
    return dDocName;
  }

  public void setdDocName(String dDocName)
  {
    this.dDocName = formatEmptyStringToNull(dDocName);
  }
}
