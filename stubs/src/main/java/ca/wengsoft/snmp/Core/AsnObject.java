// Stand-in for ca.wengsoft.snmp.Core.AsnObject of a third-party SNMP library that no registry
// serves; written over snmp4j. The base of the ASN.1 values, each yielding its snmp4j Variable.
package ca.wengsoft.snmp.Core;

import org.snmp4j.smi.Variable;

public abstract class AsnObject {
	/**
	 * The value as an snmp4j variable, as it goes into a variable binding.
	 */
	abstract Variable toVariable();
}
