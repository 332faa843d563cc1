/*
 * Builds topic and queue connection factories for the rscJMSConnector base by passing a server
 * name and port string to the progress.message.jclient factory constructors.
 */
package com.renrorel.connector;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

public class SonicMQ extends rscJMSConnector {
    public TopicConnectionFactory getFactory(String serverName,
        String portNum) throws Exception {
        // The port stays a string, and any constructor failure propagates through throws
        // Exception.
        return (new progress.message.jclient.TopicConnectionFactory(serverName,
            portNum));
    }

    public QueueConnectionFactory getQFactory(String serverName,
        String portNum) throws Exception {
        return (new progress.message.jclient.QueueConnectionFactory(serverName,
            portNum));
    }

    public String getVersion() {
        // Returns two lines joined by a newline.
        return ("$Revision: 1.6 $" + "\n" + "$Date: 2002/02/26 15:37:59 $");
    }
}
