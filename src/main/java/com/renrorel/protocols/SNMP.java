/*
 * Sends one authenticated SNMP version 3 trap to the given address and port, or to the static
 * default address and port. The message carries the caller's OID with its value, then a fixed OID
 * pair. The authentication password comes from a system property and falls back to the user name.
 */
package com.renrorel.protocols;

import ca.wengsoft.snmp.Core.AsnInteger;
import ca.wengsoft.snmp.Core.AsnNameValuePair;
import ca.wengsoft.snmp.Core.AsnOID;
import ca.wengsoft.snmp.Core.AsnOctets;
import ca.wengsoft.snmp.Core.SnmpClient;
import ca.wengsoft.snmp.Core.SnmpGetSetPdu;
import ca.wengsoft.snmp.Core.SnmpMessage;

import java.io.IOException;

public class SNMP {
 /**
  * Static and not final, so any change applies to every later call of the two-argument overload.
  */
 static int defaultPort = 8001;
 static String defaultIP="127.0.0.1";  
 static String username = "metamerge";
 public static void sendTrap(String oid, Object value) throws IOException {
   sendTrap(defaultIP,defaultPort,oid,value);
 }

 public static void sendTrap(String ip, int port, String oid, Object value) throws IOException {

    SnmpMessage sm = new SnmpMessage();
    SnmpGetSetPdu pdu = new SnmpGetSetPdu();
    pdu.setMsgType((byte)0xA7);
    pdu.setReqId(1L);
    sm.setPdu(pdu);
    sm.setSnmpVersion(3L);
    sm.setUserName(SNMP.username.getBytes());
    sm.setAuthMode( true );
    sm.setAuthAlgorithm( 1 );
    // The System ([java]) property com.renrorel.snmpPassword, by default the user name.
    sm.setAuthPassword( System.getProperty("com.renrorel.snmpPassword",SNMP.username).getBytes() );
    sm.setContextEngineID("Metamerge Integrator");
    sm.setContextName("Metamerge");	

    // A value that is not a String is cast to Integer, so any other type throws ClassCastException
    // and null throws NullPointerException before anything is sent.
    if (value instanceof String)
       pdu.addNameValuePair( new AsnNameValuePair(oid, new AsnOctets((String)value)));
    else
       pdu.addNameValuePair( new AsnNameValuePair(oid, new AsnInteger(((Integer)value).intValue())));

    // This second pair is the same on every trap and comes after the caller's pair.
    pdu.addNameValuePair( new AsnNameValuePair("1.3.6.1.6.3.1.1.4.3", new AsnOID("1.3.6.1.4.1.8002")));

    // A new client is created for every trap; nothing is reused between sends.
    SnmpClient sc = new SnmpClient();

    sc.sendSnmpMessage(ip, port, sm);
  }

}
