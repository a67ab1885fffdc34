/*
 * Stand-in for the host's document service class: the core document services run on it, with
 * their actions on the DocServiceHandler registered for it.
 */
package zendatra.server;

public class DocService extends Service
{
}
