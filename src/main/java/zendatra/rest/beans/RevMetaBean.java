/*
 * Collects the revisions of one content item as a list of MetadataBean entries with a running
 * count, plus the item's name and latest revision label. appendRevisionInfo is the only method
 * that changes count; setItems replaces the list and leaves count as it was.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;

import java.util.ArrayList;
import java.util.List;

public class RevMetaBean {
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocName;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dRevLabelLatest;
  /**
   * A primitive, so NON_NULL never drops it, and it is serialized even at 0.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private long count = 0;
  private List<MetadataBean> items = new ArrayList<>();

  public RevMetaBean() {
  }

  public String getdDocName() {
    return dDocName;
  }

  public void setdDocName(String dDocName) {
    this.dDocName = formatEmptyStringToNull(dDocName);
  }

  public String getdRevLabelLatest() {
    return dRevLabelLatest;
  }

  public void setdRevLabelLatest(String revLabelLatest) {
    this.dRevLabelLatest = formatEmptyStringToNull(revLabelLatest);
  }

  public Long getCount() {
    return count;
  }

  public void appendRevisionInfo(MetadataBean revMeta) {
    items.add(revMeta);
    ++count;
  }

  public List<MetadataBean> getItems() {
    return items;
  }

  public void setItems(List<MetadataBean> items) {
    this.items = items;
  }

  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 172938 $";
  }
}
