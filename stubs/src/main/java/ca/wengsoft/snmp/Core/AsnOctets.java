// Stand-in for ca.wengsoft.snmp.Core.AsnOctets of a third-party SNMP library that no registry
// serves; written over snmp4j. An OCTET STRING value (snmp4j OctetString).
package ca.wengsoft.snmp.Core;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class AsnOctets extends AsnObject {
	private final String value;

	public AsnOctets(String value) {
		this.value = value;
	}

	Variable toVariable() {
		return new OctetString(value);
	}
}
