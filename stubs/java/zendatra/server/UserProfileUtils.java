/*
 * Stand-in for the host's user profile: a topic of the service user's profile.
 */
package zendatra.server;

import zendatra.shared.TopicInfo;

public class UserProfileUtils
{
  public static TopicInfo getTopicInfo(Service service, String topic)
  {
    return new TopicInfo(service.getUserData().m_name, topic);
  }
}
