// Stand-in for ca.wengsoft.snmp.Core.SnmpClient of a third-party SNMP library that no registry
// serves; written over snmp4j. Sends one SnmpMessage over UDP (SNMPv3 with USM only).
package ca.wengsoft.snmp.Core;

import java.io.IOException;
import java.util.Vector;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.AuthenticationProtocol;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpClient {
	public SnmpClient() {
	}

	/**
	 * Sends the message to ip:port over UDP and closes the session again. Only SNMP version 3 is
	 * supported: USM, whose local engine id is the message's context engine id, with the message's
	 * user and authentication passphrase (algorithm 1 = MD5, 2 = SHA), no privacy.
	 */
	public void sendSnmpMessage(String ip, int port, SnmpMessage m) throws IOException {
		if (m.getSnmpVersion() != 3)
			throw new IOException("SNMP version " + m.getSnmpVersion() + " is not supported, only version 3");
		SnmpGetSetPdu p = m.getPdu();
		if (p == null)
			throw new IOException("SNMP message without PDU");
		if (m.getUserName() == null)
			throw new IOException("SNMPv3 message without user name");
		if (m.getContextEngineID() == null)
			throw new IOException("SNMPv3 message without context engine id");

		OctetString engineID = new OctetString(m.getContextEngineID().getBytes());
		OctetString userName = new OctetString(m.getUserName());

		SecurityProtocols protocols = new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.defaultSecurity);
		OID authProtocol = null;
		OctetString authPassphrase = null;
		if (m.getAuthMode()) {
			AuthenticationProtocol auth;
			switch (m.getAuthAlgorithm()) {
			case 1:
				auth = new AuthMD5();
				break;
			case 2:
				auth = new AuthSHA();
				break;
			default:
				throw new IOException("unknown SNMPv3 authentication algorithm " + m.getAuthAlgorithm());
			}
			if (m.getAuthPassword() == null)
				throw new IOException("SNMPv3 authentication without password");
			protocols.addAuthenticationProtocol(auth);
			authProtocol = auth.getID();
			authPassphrase = new OctetString(m.getAuthPassword());
		}

		Address address = GenericAddress.parse("udp:" + ip + "/" + port);
		if (address == null)
			throw new IOException("bad SNMP address " + ip + "/" + port);

		USM usm = new USM(protocols, engineID, 0);
		usm.addUser(new UsmUser(userName, authProtocol, authPassphrase, null, null));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		try {
			snmp.listen();

			UserTarget target = new UserTarget();
			target.setAddress(address);
			target.setVersion(SnmpConstants.version3);
			target.setSecurityModel(USM.SECURITY_MODEL_USM);
			target.setSecurityName(userName);
			target.setSecurityLevel(m.getAuthMode() ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);

			ScopedPDU pdu = new ScopedPDU();
			// snmp4j's PDU types are the BER tags as signed bytes (PDU.TRAP = (byte) 0xA7 = -89).
			pdu.setType(p.getMsgType());
			pdu.setRequestID(new Integer32((int) p.getReqId()));
			pdu.setContextEngineID(engineID);
			if (m.getContextName() != null)
				pdu.setContextName(new OctetString(m.getContextName()));
			Vector pairs = p.getNameValuePairs();
			for (int i = 0; i < pairs.size(); i++)
				pdu.add(((AsnNameValuePair) pairs.get(i)).toVariableBinding());

			snmp.send(pdu, target);
		} finally {
			snmp.close();
		}
	}
}
