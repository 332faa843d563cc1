package com.renrorel.connector;

import com.renrorel.entry.Entry;

import java.io.StringWriter;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Base of the JMS connectors: reads messages from and writes them to a queue (jmsQueue) or a
 * topic (jmsTopic). The subclasses give the vendor's connection factories; jmsServer and jmsPort
 * are passed to them unchanged.
 * <p>
 * Each message is one entry: without a parser its text is the attribute "message", with one the
 * parser reads the entry from the text (and writes the text from the entry). jmsTimeout is the
 * receive timeout in ms; without it getNextEntry waits for a message.
 */
public abstract class rscJMSConnector extends rscConnector {

	private Connection myConnection = null;
	private QueueSession myQSession = null;
	private Queue myQueue = null;
	private QueueSender mySender = null;
	private TopicSession myTSession = null;
	private Topic myTopic = null;
	private TopicPublisher myPublisher = null;
	private MessageConsumer myConsumer = null;

	public abstract TopicConnectionFactory getFactory(String server, String ext) throws Exception;

	public abstract QueueConnectionFactory getQFactory(String server, String ext) throws Exception;

	public void initialize(Object o) throws Exception {
		String queue = getParam("jmsQueue");
		String topic = getParam("jmsTopic");
		if (queue != null) {
			debug("Queue " + queue);
			QueueConnection c = getQFactory(getParam("jmsServer"), getParam("jmsPort")).createQueueConnection();
			myConnection = c;
			myQSession = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			myQueue = myQSession.createQueue(queue);
			mySender = myQSession.createSender(myQueue);
		} else if (topic != null) {
			debug("Topic " + topic);
			TopicConnection c = getFactory(getParam("jmsServer"), getParam("jmsPort")).createTopicConnection();
			myConnection = c;
			myTSession = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			myTopic = myTSession.createTopic(topic);
			myPublisher = myTSession.createPublisher(myTopic);
		} else {
			throw new Exception("jmsQueue or jmsTopic required");
		}
		myConnection.start();
	}

	/** Creates the consumer; a topic gives only the messages published after this call. */
	public void selectEntries() throws Exception {
		if (myQueue != null) {
			myConsumer = myQSession.createReceiver(myQueue);
		} else {
			myConsumer = myTSession.createSubscriber(myTopic);
		}
	}

	public Entry getNextEntry() throws Exception {
		if (myConsumer == null) selectEntries();
		String timeout = getParam("jmsTimeout");
		Message m;
		if (timeout != null) {
			m = myConsumer.receive(Long.parseLong(timeout));
		} else {
			m = myConsumer.receive();
		}
		if (m == null) return null;

		Object data;
		String text;
		if (m instanceof TextMessage) {
			text = ((TextMessage) m).getText();
			data = text;
		} else if (m instanceof BytesMessage) {
			BytesMessage bm = (BytesMessage) m;
			byte[] b = new byte[(int) bm.getBodyLength()];
			bm.readBytes(b);
			text = new String(b);
			data = b;
		} else {
			throw new Exception("Unsupported JMS message " + m.getClass().getName());
		}
		debug("Received " + text);

		if (hasParser()) {
			initParser(data, null);
			return getParser().readEntry();
		}
		Entry e = new Entry();
		e.setAttribute("message", text);
		return e;
	}

	public void putEntry(Entry e) throws Exception {
		String text;
		if (hasParser()) {
			StringWriter sw = new StringWriter();
			initParser(null, sw);
			getParser().writeEntry(e);
			getParser().closeParser();
			text = sw.toString();
		} else {
			text = e.getString("message");
		}
		debug("Send " + text);
		if (myQueue != null) {
			mySender.send(myQSession.createTextMessage(text));
		} else {
			myPublisher.publish(myTSession.createTextMessage(text));
		}
	}

	public void terminate() {
		if (myConnection != null) {
			try {
				myConnection.close();
			} catch (JMSException e) {
			}
		}
		super.terminate();
	}
}
