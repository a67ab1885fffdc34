/*
 * Stand-in for the host's progress callback: type 0 or 1 is progress, 2 is finished.
 */
package zendatra.common;

import java.math.BigDecimal;

public interface ReportProgress
{
  void reportProgress(int type, String msg, BigDecimal amtDone, BigDecimal max);
}
