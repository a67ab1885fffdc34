/*
 * Stand-in for the host's counters: each counter is an H2 sequence of the same name, created by
 * registerCounter with its start and step; nextValue and nextBigIntValue draw from it.
 */
package zendatra.data;

import java.math.BigInteger;

public class IdcCounterUtils
{
  public static IdcBigIntCounter getBigIntCounter(Workspace ws, String name) throws DataException
  {
    ResultSet rs = ws.createResultSetSQL(
      "SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES WHERE UPPER(SEQUENCE_NAME) = UPPER(?)", name);
    return rs.isEmpty() ? null : new IdcBigIntCounter();
  }

  public static void registerCounter(Workspace ws, String name, BigInteger start, int step)
    throws DataException
  {
    ws.executeSQL("CREATE SEQUENCE IF NOT EXISTS " + name + " START WITH " + start + " INCREMENT BY " + step);
  }

  public static BigInteger nextBigIntValue(Workspace ws, String name) throws DataException
  {
    return new BigInteger(ws.createResultSetSQL("SELECT NEXT VALUE FOR " + name).getStringValue(0));
  }

  public static long nextValue(Workspace ws, String name) throws DataException
  {
    return nextBigIntValue(ws, name).longValue();
  }
}
