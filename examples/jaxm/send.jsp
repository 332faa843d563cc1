<%@ taglib uri="/WEB-INF/jaxm.tld" prefix="jaxm" %>
<jaxm:jaxmContext/><jaxm:send msgId="m" soapHeader="<h:x xmlns:h='urn:h'/>"><jaxm:soapBody><a/></jaxm:soapBody></jaxm:send>
URI=<%= pageContext.getAttribute("jaxmPageURI") %>
MSG:<jaxm:displayMessage msgId="m"/>
