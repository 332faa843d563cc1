// Stand-in for ca.wengsoft.snmp.Core.SnmpGetSetPdu of a third-party SNMP library that no registry
// serves; written over snmp4j. A PDU: its type (BER tag, e.g. 0xA7 for an SNMPv2 trap), request id
// and variable bindings.
package ca.wengsoft.snmp.Core;

import java.util.Vector;

public class SnmpGetSetPdu {
	private byte msgType;
	private long reqId;
	private Vector pairs = new Vector();

	public SnmpGetSetPdu() {
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
	}

	public void setReqId(long reqId) {
		this.reqId = reqId;
	}

	public void addNameValuePair(AsnNameValuePair pair) {
		pairs.add(pair);
	}

	byte getMsgType() {
		return msgType;
	}

	long getReqId() {
		return reqId;
	}

	Vector getNameValuePairs() {
		return pairs;
	}
}
