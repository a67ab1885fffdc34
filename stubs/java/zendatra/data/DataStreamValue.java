/*
 * Stand-in for the host's streamed column access on a result set's current row.
 */
package zendatra.data;

import java.io.InputStream;
import java.io.Reader;

public interface DataStreamValue
{
  InputStream getDataStream(String name) throws DataException;

  Reader getCharacterReader(String name) throws DataException;
}
