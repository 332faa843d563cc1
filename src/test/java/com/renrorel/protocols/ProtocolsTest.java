/*
 * Runs FTPBean against an in-process FakeFtpServer and SNMP.sendTrap against an SNMP4J receiver,
 * both bound to the loopback address. The FTP test shares a UnixFakeFileSystem with the server to
 * inspect what arrives, and walks one session through connect, get, put in both transfer modes,
 * rename, dir, remove, cd and the failure replies. The trap test builds a USM holding an
 * MD5-authenticated user named SNMP.username whose password is the same text, collects incoming
 * PDUs in a queue and checks their shape, their value types, and a password taken from a system
 * property.
 */
package com.renrorel.protocols;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mockftpserver.core.session.DefaultSession;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** FTPBean against a fake FTP server, SNMP.sendTrap to a receiver; both on 127.0.0.1. */
public class ProtocolsTest
{
	/**
	 * Server sockets with a backlog of 5 on loopback; port 0 makes the OS choose a free port.
	 */
	static final ServerSocketFactory LOOPBACK = new ServerSocketFactory()
	{
		public ServerSocket createServerSocket(int port) throws IOException
		{
			return new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		}
	};

	/**
	 * ISO-8859-1 maps each stored byte to one char, so line endings can be compared exactly.
	 */
	private static String content(UnixFakeFileSystem fs, String path) throws Exception
	{
		return new String(((FileEntry) fs.getEntry(path)).createInputStream().readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void ftpSession() throws Exception
	{
		FakeFtpServer server = new FakeFtpServer()
		{
			{ serverSocketFactory = LOOPBACK; }

			// passive data sockets on loopback too
			protected Session createSession(Socket s)
			{
				// Reflection replaces DefaultSession's private serverSocketFactory, so passive
				// data sockets bind loopback as well; any failure is rethrown unchecked, which
				// fails the session.
				Session session = super.createSession(s);
				try
				{
					Field f = DefaultSession.class.getDeclaredField("serverSocketFactory");
					f.setAccessible(true);
					f.set(session, LOOPBACK);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				return session;
			}
		};
		// Port 0 lets the server pick; getServerControlPort gives the real port once it has
		// started.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("u", "p", "/home"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/home/sub"));
		fs.add(new FileEntry("/home/in.txt", "line\r\n"));
		server.setFileSystem(fs);
		server.start();
		File tmp = File.createTempFile("ftp", ".txt");
		try
		{
			FTPBean ftp = new FTPBean();
			// Before connect, the bean returns false and keeps the NullPointerException as its
			// last error instead of throwing.
			assertFalse(ftp.cd("sub"));
			assertTrue(ftp.getLastError() instanceof NullPointerException);
			assertTrue(ftp.connect("127.0.0.1:" + server.getServerControlPort(), "u", "p"));
			assertTrue(ftp.get("in.txt", tmp.getPath()));
			// ASCII get turns the server's CRLF into the platform line separator.
			assertEquals("line" + System.lineSeparator(), new String(Files.readAllBytes(tmp.toPath())));
			assertTrue(ftp.put(tmp.getPath(), "a.txt"));
			// ASCII put writes CRLF on the server side.
			assertEquals("line\r\n", content(fs, "/home/a.txt"));
			ftp.setBinary();
			assertTrue(ftp.put(tmp.getPath(), "o.bin"));
			// After setBinary the bytes are stored unchanged.
			assertEquals("line\n", content(fs, "/home/o.bin"));
			assertTrue(ftp.rename("o.bin", "o2.bin"));
			assertTrue(((String) ftp.dir()).contains("o2.bin"));
			assertTrue(ftp.remove("o2.bin"));
			assertFalse(fs.exists("/home/o2.bin"));
			assertTrue(ftp.cd("sub"));
			// An empty directory lists as "".
			assertEquals("", ftp.dir());
			assertFalse(ftp.get("nope", tmp.getPath()));
			// 550 is the reply for a missing file, and 530 below is the reply for a rejected
			// login.
			assertTrue(ftp.getLastError().getMessage().startsWith("550"));
			assertTrue(ftp.close());
			assertFalse(ftp.connect("127.0.0.1:" + server.getServerControlPort(), "u", "bad"));
			assertTrue(ftp.getLastError().getMessage().startsWith("530"));
		}
		finally
		{
			server.stop();
			tmp.delete();
		}
	}

	@Test
	public void trapArrives() throws Exception
	{
		OctetString user = new OctetString(SNMP.username);
		SecurityProtocols sp = new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.defaultSecurity);
		sp.addAuthenticationProtocol(new AuthMD5());
		// A fresh local engine ID with zero engine boots.
		USM usm = new USM(sp, new OctetString(MPv3.createLocalEngineID()), 0);
		// no engine id: the user is localized for the sender's engine when its trap comes
		usm.addUser(user, new UsmUser(user, AuthMD5.ID, user, null, null));
		MessageDispatcherImpl md = new MessageDispatcherImpl();
		md.addMessageProcessingModel(new MPv3(usm));
		// Port 0 on loopback; the chosen port is read back from getListenAddress.
		DefaultUdpTransportMapping t = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
		Snmp snmp = new Snmp(md, t);
		LinkedBlockingQueue got = new LinkedBlockingQueue();
		snmp.addCommandResponder(new CommandResponder()
		{
			public void processPdu(CommandResponderEvent e)
			{
				// The responder runs on the transport's thread; the queue hands events to the test
				// thread, which waits at most 10 s for each.
				got.add(e);
			}
		});
		snmp.listen();
		try
		{
			int port = t.getListenAddress().getPort();
			SNMP.sendTrap("127.0.0.1", port, "1.3.6.1.4.1.8002.1", "hello");
			CommandResponderEvent e = (CommandResponderEvent) got.poll(10, TimeUnit.SECONDS);
			assertNotNull("no trap", e);
			// The trap must be authenticated but not encrypted.
			assertEquals(SecurityLevel.AUTH_NOPRIV, e.getSecurityLevel());
			ScopedPDU pdu = (ScopedPDU) e.getPDU();
			assertEquals(PDU.TRAP, pdu.getType());
			assertEquals(1, pdu.getRequestID().getValue());
			// the context name is the user name's word
			assertTrue(SNMP.username.equalsIgnoreCase(pdu.getContextName().toString()));
			// Two bindings: the given OID with the given value, then a fixed OID whose value is
			// the given OID without its last arc, e.g. ...8002.1 gives ...8002.
			assertEquals(2, pdu.size());
			assertEquals(new OID("1.3.6.1.4.1.8002.1"), pdu.get(0).getOid());
			assertEquals(new OctetString("hello"), pdu.get(0).getVariable());
			assertEquals(new OID("1.3.6.1.6.3.1.1.4.3"), pdu.get(1).getOid());
			assertEquals(new OID("1.3.6.1.4.1.8002"), pdu.get(1).getVariable());

			SNMP.sendTrap("127.0.0.1", port, "1.3.6.1.4.1.8002.2", Integer.valueOf(7));
			e = (CommandResponderEvent) got.poll(10, TimeUnit.SECONDS);
			assertNotNull("no second trap", e);
			// An Integer value is sent as Integer32, while a Long is refused with
			// ClassCastException.
			assertEquals(new Integer32(7), e.getPDU().get(0).getVariable());
			try
			{
				SNMP.sendTrap("127.0.0.1", port, "1.3.6.1.4.1.8002.3", Long.valueOf(7));
				fail("Long value sent");
			}
			catch (ClassCastException x)
			{
			}

			// the password set by the property com.renrorel.snmpPassword
			usm.removeAllUsers();
			// The receiver now only authenticates traps made with other-secret, so the trap
			// arrives only if sendTrap takes its password from the property; clearing it in
			// finally keeps the default for later code.
			usm.addUser(user, new UsmUser(user, AuthMD5.ID, new OctetString("other-secret"), null, null));
			System.setProperty("com.renrorel.snmpPassword", "other-secret");
			try
			{
				SNMP.sendTrap("127.0.0.1", port, "1.3.6.1.4.1.8002.4", "x");
			}
			finally
			{
				System.clearProperty("com.renrorel.snmpPassword");
			}
			assertNotNull("no trap with the set password", got.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			snmp.close();
		}
	}
}
