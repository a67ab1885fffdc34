/*
 * Stand-in for the host's file descriptor: what identifies one stored file (item, revision,
 * rendition, storage rule, local path) and the values the store learns about it.
 */
package zendatra.filestore;

public interface IdcFileDescriptor
{
  Object get(String key);

  /** The value of key as text, or null. */
  String getProperty(String key);
}
