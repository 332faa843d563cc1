<%@ taglib uri="/WEB-INF/jaxm.tld" prefix="jaxm" %>
<jaxm:jaxmContext/><jaxm:call endpoint='<%= request.getParameter("to") %>' msgId="m" resId="r"><jaxm:soapBody><ping>hello</ping></jaxm:soapBody></jaxm:call>
SENT:<jaxm:displayMessage msgId="m"/>
REPLY:<jaxm:displayMessage msgId="r"/>
RBODY=<%= rBody != null %>
