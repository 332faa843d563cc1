/*
 * Wraps a SOAP message with ebXML message-header data: the sending and receiving party, a message
 * id, an optional reference to an earlier message id, and a millisecond timestamp. A message built
 * from scratch gets a fresh UUID id and the current time. A message read from MIME headers and a
 * stream instead copies these values out of its eb:From, eb:To and eb:MessageData header elements.
 * The values live in fields until saveChanges runs addHeaders, which writes them into the SOAP
 * header before the base class saves. getSerializableMessage hands the message to
 * SerializableMessage, which triggers that save and captures the bytes.
 */
package com.sun.xml.messaging.ebxml;

import com.sun.xml.messaging.soap.MessageImpl;
import com.sun.xml.messaging.util.UUID;
import com.sun.xml.messaging.util.UUIDFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.messaging.Endpoint;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPPart;

public class EbXMLMessageImpl extends MessageImpl {
    /**
     * Party endpoints; a null party means its eb:From or eb:To element is not written, and
     * MessageData needs both set.
     */
    private Endpoint from;
    private Endpoint to;
    /**
     * Starts empty; the default constructor replaces it with a UUID, and the reading constructor
     * changes it only if an eb:MessageId element is found.
     */
    private String messageId = "";
    /**
     * Null or empty means no RefToMessageId element is written.
     */
    private String refToMessageId = "";
    private static final String NS_URI = "http://www.ebxml.org/namespaces/messageHeader";
    private static final String NS_PREFIX = "eb";
    /**
     * Set only by the default constructor; the reading constructor leaves these three null, and
     * addHeaders fetches its own copies instead.
     */
    private SOAPPart sp;
    private SOAPEnvelope envelope;
    private SOAPHeader header;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis or parsed from an eb:Timestamp
     * element.
     */
    private long timeStamp;
    /**
     * Each message has its own factory instance, returned by getMessageFactory and copied into
     * SerializableMessage.
     */
    private EbXMLMessageFactoryImpl factory = 
               new EbXMLMessageFactoryImpl();

    
    public EbXMLMessageImpl() throws SOAPException {
        super();
        newMessageId(); 
        setTimeStamp(newTimeStamp()); 
        sp = getSOAPPart();
        // Passing true requests a newly created envelope; its header is kept as the place ebXML
        // elements are written.
        envelope = sp.getEnvelope(true);
        header = envelope.getHeader();
    }
    
    /**
     * Reads a message from the given MIME headers and stream and
     * picks up its ebXML From, To and MessageData headers.
     */
    public EbXMLMessageImpl(MimeHeaders headers, 
                            InputStream in) 
                                throws IOException, SOAPException {
        super(headers, in);
        
        // Runs after the base constructor has parsed the stream, so the header elements can be
        // read; no new id or timestamp is made here, so they stay "" and 0 unless the headers
        // supply them.
        fillInHeaders();
    }
    

    /**
     * Does nothing if an eb:From or eb:To element is already present. Once headers are written, later
     * changes to from, to, the ids or the timestamp are not written again.
     */
    public void addHeaders() throws SOAPException {
        boolean alreadyAdded = false;
        
        SOAPPart sp = getSOAPPart();
        SOAPEnvelope envelope = sp.getEnvelope();
        SOAPHeader header = envelope.getHeader();
        
        Iterator i = header.getChildElements();
        Name name = null;
        // Matches on the literal prefixed name, so ebXML elements written with a prefix other than
        // eb are not detected.
        while (i.hasNext()) {
               SOAPHeaderElement e = (SOAPHeaderElement) i.next();
               name = e.getElementName();
               if (name.getQualifiedName().equals("eb:From")
                   || name.getQualifiedName().equals("eb:To")) {
                   alreadyAdded = true;
               }
        }
        
        if (!alreadyAdded) {
            // From and To are each written on their own, so a message with only one party set
            // still gets that element.
            if (from != null) {
                SOAPHeaderElement fromElement = 
                    header.addHeaderElement(
                        envelope.createName("From", NS_PREFIX, 
                                            NS_URI));
                SOAPElement fromPartyId = 
                                  fromElement.addChildElement("PartyId", 
                                                               NS_PREFIX);
                fromPartyId.addTextNode(from.toString());
            }
            if (to != null) {
                SOAPHeaderElement toElement = 
                    header.addHeaderElement(
                        envelope.createName("To", NS_PREFIX, 
                                            NS_URI));
                SOAPElement toPartyId = 
                                  toElement.addChildElement("PartyId", 
                                                               NS_PREFIX);
                toPartyId.addTextNode(to.toString());
            }
            
            SOAPHeaderElement messageDataElement = null;
            // MessageData and its MessageId are written only when both parties are set; the two
            // later blocks repeat this test because they add children to this element, which stays
            // null otherwise.
            if ((from != null) && (to != null)) {
                messageDataElement = header.addHeaderElement(
                              envelope.createName("MessageData", NS_PREFIX, 
                                                  NS_URI));
                SOAPElement msgId = 
                                  messageDataElement.addChildElement("MessageId", 
                                                               NS_PREFIX);
                msgId.addTextNode(messageId);
            }
            if ((from != null) && (to != null) &&
                ((refToMessageId != null) && !refToMessageId.equals(""))) {
                SOAPElement refToMsgId = 
                                  messageDataElement.addChildElement("RefToMessageId", 
                                                               NS_PREFIX);
                refToMsgId.addTextNode(refToMessageId);
            }
            if ((from != null) && (to != null)) {
                SOAPElement timeStampElement = 
                                  messageDataElement.addChildElement("Timestamp", 
                                                               NS_PREFIX);
                // Written as decimal milliseconds, so a timestamp of 1000 becomes the text "1000",
                // which setMessageData parses back with Long.parseLong.
                timeStampElement.addTextNode(Long.toString(getTimeStamp()));
            }
        }
    }

    private void fillInHeaders() {
        try {
            SOAPPart sp = getSOAPPart();
            SOAPEnvelope env = sp.getEnvelope();
            SOAPHeader hdr = env.getHeader();
        
            Iterator it = hdr.getChildElements();
            Name name = null;
            while (it.hasNext()) {
                SOAPHeaderElement elem = (SOAPHeaderElement) it.next();
                name = elem.getElementName();
                // Each recognized element overwrites its field, so if an element repeats, the last
                // one wins.
                if (name.getQualifiedName().equals("eb:From")) {
                    from = getPartyId(elem);
                } else if (name.getQualifiedName().equals("eb:To")) {
                    to = getPartyId(elem);
                } else if (name.getQualifiedName().equals("eb:MessageData")) {
                    setMessageData(elem);
                }
            }
        } catch (SOAPException se) {
            System.err.println("Error in filling the headers");
            se.printStackTrace();
        }
    }
    
    
    public Endpoint getFrom() {
        return from;
    }
    
    public MessageFactory getMessageFactory() {
        return factory;
    }
    
    public String getMessageId() {
        return messageId;
    }
    
    /**
     * Returns an Endpoint built from the text of the last eb:PartyId child, or null when there is
     * none.
     */
    private Endpoint getPartyId(SOAPElement element) {
        Iterator it = element.getChildElements();
        SOAPElement elem = null;
        Endpoint endPoint = null;
        Name name =null;
        while (it.hasNext()) {
               elem = (SOAPElement) it.next();
               name = elem.getElementName();
               if (name.getQualifiedName().equals("eb:PartyId")) {
                  endPoint = new Endpoint(elem.getValue());
               }
        }
        return endPoint;
    }

    public String getRefToMessageId() {
        return refToMessageId;
    }
    
    /**
     * Building the snapshot calls saveChanges on this message, so the eb headers are written as a
     * side effect.
     */
    public SerializableMessage getSerializableMessage() {
        return new SerializableMessage(this);
    }

    private long getTimeStamp() {
        return timeStamp;
    }
    
    public Endpoint getTo() {
        return to;
    }
    

    /**
     * Replaces the id with a fresh UUID string; the default constructor calls this once.
     */
    public void newMessageId() {
        UUIDFactory factory = new UUIDFactory();
        UUID uuid = factory.newUUID();
        messageId = uuid.toString();
    }
    
    private long newTimeStamp() {
        return System.currentTimeMillis();
    }
    
    /**
     * addHeaders must run before the base save so the eb header elements are part of what is
     * saved.
     */
    public synchronized void saveChanges() throws SOAPException {
        addHeaders();
        super.saveChanges();
    }
    
    public void setFrom(Endpoint from) {
        this.from = from;
    }

    /**
     * Only children named eb:MessageId, eb:RefToMessageId and eb:Timestamp are read; others are
     * ignored, and a missing child leaves its field unchanged.
     */
    public void setMessageData(SOAPElement element) {
        /*
         * <MessageData>
         *     <MessageId>
         *     <RefToMessageId>
         *     <Timestamp>
         * </MessageData>
         */
        Iterator it = element.getChildElements();
        Name name = null;
        SOAPElement elem = null;
        while (it.hasNext()) {
               elem = (SOAPElement) it.next();
               name = elem.getElementName();
               if (name.getQualifiedName().equals("eb:MessageId")) {
                   messageId = elem.getValue();
               } else if (name.getQualifiedName().equals("eb:RefToMessageId")) {
                   refToMessageId = elem.getValue();
               } else if (name.getQualifiedName().equals("eb:Timestamp")) {
                   // Throws NumberFormatException if the text is not a decimal long.
                   timeStamp = Long.parseLong(elem.getValue()); 
               }
        }
    }

    public void setRefToMessageId(String refToMessageId) {
        this.refToMessageId = refToMessageId;
    }
    
    private void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTo(Endpoint to) {
        this.to = to;
    }
    
}
