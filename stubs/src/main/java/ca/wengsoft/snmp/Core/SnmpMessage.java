// Stand-in for ca.wengsoft.snmp.Core.SnmpMessage of a third-party SNMP library that no registry
// serves; written over snmp4j. A message to send: the PDU with the version and the SNMPv3
// security and context settings.
package ca.wengsoft.snmp.Core;

public class SnmpMessage {
	private SnmpGetSetPdu pdu;
	private long snmpVersion;
	private byte[] userName;
	private boolean authMode;
	private int authAlgorithm;
	private byte[] authPassword;
	private String contextEngineID;
	private String contextName;

	public SnmpMessage() {
	}

	public void setPdu(SnmpGetSetPdu pdu) {
		this.pdu = pdu;
	}

	public void setSnmpVersion(long snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public void setUserName(byte[] userName) {
		this.userName = userName;
	}

	public void setAuthMode(boolean authMode) {
		this.authMode = authMode;
	}

	/**
	 * 1 = MD5, 2 = SHA.
	 */
	public void setAuthAlgorithm(int authAlgorithm) {
		this.authAlgorithm = authAlgorithm;
	}

	public void setAuthPassword(byte[] authPassword) {
		this.authPassword = authPassword;
	}

	public void setContextEngineID(String contextEngineID) {
		this.contextEngineID = contextEngineID;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	SnmpGetSetPdu getPdu() {
		return pdu;
	}

	long getSnmpVersion() {
		return snmpVersion;
	}

	byte[] getUserName() {
		return userName;
	}

	boolean getAuthMode() {
		return authMode;
	}

	int getAuthAlgorithm() {
		return authAlgorithm;
	}

	byte[] getAuthPassword() {
		return authPassword;
	}

	String getContextEngineID() {
		return contextEngineID;
	}

	String getContextName() {
		return contextName;
	}
}
