// Stand-in for ca.wengsoft.snmp.Core.AsnInteger of a third-party SNMP library that no registry
// serves; written over snmp4j. An INTEGER value (snmp4j Integer32).
package ca.wengsoft.snmp.Core;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;

public class AsnInteger extends AsnObject {
	private final int value;

	public AsnInteger(int value) {
		this.value = value;
	}

	Variable toVariable() {
		return new Integer32(value);
	}
}
