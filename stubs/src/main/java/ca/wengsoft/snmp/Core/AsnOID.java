// Stand-in for ca.wengsoft.snmp.Core.AsnOID of a third-party SNMP library that no registry
// serves; written over snmp4j. An OBJECT IDENTIFIER value (snmp4j OID), dotted text.
package ca.wengsoft.snmp.Core;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class AsnOID extends AsnObject {
	private final String value;

	public AsnOID(String value) {
		this.value = value;
	}

	Variable toVariable() {
		return new OID(value);
	}
}
