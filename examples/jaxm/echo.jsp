<%@ taglib uri="/WEB-INF/jaxm.tld" prefix="jaxm" %>
<jaxm:jaxmContext/><jaxm:onMessage><jaxm:soapBody><pong>got <%= ((javax.xml.soap.SOAPElement) soapMessageBody.getChildElements().next()).getElementName().getLocalName() %></pong></jaxm:soapBody></jaxm:onMessage>
