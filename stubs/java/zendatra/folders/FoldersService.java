/*
 * Stand-in for the host's folders service: the Service class of the FLD_ services, whose actions
 * are in FoldersServiceHandler.
 */
package zendatra.folders;

import zendatra.server.Service;

public class FoldersService extends Service
{
}
