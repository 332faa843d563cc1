// Stand-in for progress.message.jclient.TopicConnectionFactory, the topic connection factory of a
// vendor JMS client that no registry serves; it is ActiveMQ's factory for the broker at
// serverName:portNum, so a real broker carries the messages.
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TopicConnectionFactory extends ActiveMQConnectionFactory
{
	public TopicConnectionFactory(String serverName, String portNum)
	{
		super("tcp://" + serverName + ":" + portNum);
	}
}
