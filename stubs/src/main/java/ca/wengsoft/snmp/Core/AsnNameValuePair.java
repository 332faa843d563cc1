// Stand-in for ca.wengsoft.snmp.Core.AsnNameValuePair of a third-party SNMP library that no
// registry serves; written over snmp4j. A variable binding: an OID (dotted text) and its value.
package ca.wengsoft.snmp.Core;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class AsnNameValuePair {
	private final String oid;
	private final AsnObject value;

	public AsnNameValuePair(String oid, AsnObject value) {
		this.oid = oid;
		this.value = value;
	}

	VariableBinding toVariableBinding() {
		return new VariableBinding(new OID(oid), value.toVariable());
	}
}
