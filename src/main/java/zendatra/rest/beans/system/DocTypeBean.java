/*
 * Holds one document type record for JSON binding; each setter passes its value through
 * formatEmptyStringToNull, and NON_EMPTY keeps null or empty fields out of the output.
 */
package zendatra.rest.beans.system;

import com.fasterxml.jackson.annotation.JsonInclude;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;

/**
 * The DocType bean used for serializing to JSON.
 */
public class DocTypeBean {
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dDocType;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dDescription;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dGif;

  public DocTypeBean() {
  }

  public String getdDocType() {
    return dDocType;
  }

  public String getdDescription() {
    return dDescription;
  }

  public String getdGif() {
    return dGif;
  }

  public void setdDocType(String dDocType) {
    this.dDocType = formatEmptyStringToNull(dDocType);
  }

  public void setdDescription(String dDescription) {
    this.dDescription = formatEmptyStringToNull(dDescription);
  }

  public void setdGif(String dGif) {
    this.dGif = formatEmptyStringToNull(dGif);
  }

  /**
   * Ignores its argument and returns a constant release string.
   */
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174182 $";
  }
}
