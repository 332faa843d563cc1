/*
 * Builds the form through open() with a fresh AssemblyLine table and a fixed configuration. The
 * tests then check three things: the grid rows the form lays out, moving AssemblyLines between the
 * exposed and available lists, and the WSDL that Create WSDL writes. Components are found with
 * ShowWSEventHandler.all, so list and field indexes follow depth-first order. The field cfg holds
 * the configuration the form edits, and the tests read it back with getParam.
 */
import static org.junit.Assert.*;

import com.renrorel.config.rsConfiguration;
import com.renrorel.webService.wsdl.WsdlSoapDefinitionImpl;

import ixneNix.IxneNixPanel;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

/** The Web Service EventHandler form panel in the admin GUI stand-ins, headless. */
public class WSEventHandlerTest
{
	static { System.setProperty("java.awt.headless", "true"); }

	rsConfiguration cfg;

	private guiWSEventHandler open()
	{
		// Each test gets a new table, so moves made by one test don't carry into the next.
		RSAdmin.gTasks = new TreeMap();
		String[] als = { "getQuote", "echo", "lookupUser" };
		for (int i = 0; i < als.length; i++)
			RSAdmin.gTasks.put(als[i], new TreeMap());
		TreeMap m = new TreeMap();
		m.put("class", "com.renrorel.switchboard.WebServiceSwitchboard");
		m.put("enabled", "true");
		m.put("wsdlURL", "quote.wsdl");
		m.put("tcpPort", "8089");
		// gone names no AssemblyLine; movesAssemblyLines shows the form dropping it.
		m.put("exposedAssemblyLines", new Vector(Arrays.asList("echo", "gone")));
		cfg = new rsConfiguration(m, null, rsConfiguration.RC_PORTLISTENER);
		guiWSEventHandler h = new guiWSEventHandler();
		h.setName("WSHandler");
		h.setConfiguration(cfg);
		return h;
	}

	static AbstractButton button(Container c, String text)
	{
		Vector b = ShowWSEventHandler.all(c, AbstractButton.class);
		for (int i = 0; i < b.size(); i++)
			if (((AbstractButton)b.elementAt(i)).getText().equals(text))
				return (AbstractButton)b.elementAt(i);
		// Unlike ShowWSEventHandler.button, this fails at once and names the missing button.
		throw new AssertionError("no button " + text);
	}

	@Test
	public void buildsRows()
	{
		guiWSEventHandler h = open();
		IxneNixPanel ix = (IxneNixPanel)ShowWSEventHandler.all(h, IxneNixPanel.class).elementAt(0);
		// The rows panel is the selector's parent; only labels placed directly in it are counted,
		// not any inside the selector.
		JPanel rows = (JPanel)ix.getParent();
		GridBagLayout gbl = (GridBagLayout)rows.getLayout();
		Vector labels = new Vector();
		Vector found = ShowWSEventHandler.all(rows, JLabel.class);
		for (int i = 0; i < found.size(); i++)
		{
			JLabel l = (JLabel)found.elementAt(i);
			if (l.getParent() == rows)
				labels.addElement(l.getText() + "@" + gbl.getConstraints(l).gridy);
		}
		// four base rows, then operations, file name, URL, button, filler
		assertEquals(Arrays.asList("class@1", "enabled@2", "tcpPort@3", "wsdlURL@4", "Service operations@5",
			"WSDL File Name@6", "Web Service URL@7", "@9"), labels);
		// The selector shares row 5 with its label; row 8 holds the button and has no label, so
		// the filler label with empty text lands on row 9.
		assertEquals(5, gbl.getConstraints(ix).gridy);
		assertEquals(8, gbl.getConstraints(button(rows, "Create WSDL")).gridy);
		// The third text field holds tcpPort.
		assertEquals("8089", ((JTextField)ShowWSEventHandler.all(rows, JTextField.class).elementAt(2)).getText());

		// a second configuration rebuilds the form, with one selector
		h.setConfiguration(cfg);
		// Calling setConfiguration again must replace the old rows, not add a second selector.
		assertEquals(1, ShowWSEventHandler.all(h, IxneNixPanel.class).size());
	}

	@Test
	public void movesAssemblyLines()
	{
		guiWSEventHandler h = open();
		// Of echo and gone, only echo is kept, since gone isn't in gTasks.
		assertEquals(Arrays.asList("echo"), cfg.getParam("exposedAssemblyLines"));
		Vector lists = ShowWSEventHandler.all(h, JList.class);
		JList exposed = (JList)lists.elementAt(0), available = (JList)lists.elementAt(1);
		// The available list holds getQuote and lookupUser: the three AssemblyLines minus the
		// exposed echo.
		assertEquals(2, available.getModel().getSize());

		// nothing selected: nothing moves
		button(h, "    <    ").doClick();
		assertEquals(Arrays.asList("echo"), cfg.getParam("exposedAssemblyLines"));

		available.setSelectedValue("getQuote", false);
		button(h, "    <    ").doClick();
		// getQuote is appended after echo and leaves the available list, so lookupUser moves to
		// its first place.
		assertEquals(Arrays.asList("echo", "getQuote"), cfg.getParam("exposedAssemblyLines"));
		assertEquals("lookupUser", available.getModel().getElementAt(0));

		exposed.setSelectedValue("echo", false);
		// Moving echo back puts it ahead of lookupUser in the available list.
		button(h, "    >    ").doClick();
		assertEquals(Arrays.asList("getQuote"), cfg.getParam("exposedAssemblyLines"));
		assertEquals(Arrays.asList("echo", "lookupUser"),
			Arrays.asList(available.getModel().getElementAt(0), available.getModel().getElementAt(1)));
	}

	@Test
	public void createsWsdl() throws Exception
	{
		guiWSEventHandler h = open();
		((JList)ShowWSEventHandler.all(h, JList.class).elementAt(1)).setSelectedValue("getQuote", false);
		button(h, "    <    ").doClick();
		Vector tf = ShowWSEventHandler.all(h, JTextField.class);
		File f = new File(Files.createTempDirectory("wsdl").toFile(), "out.wsdl");
		((JTextField)tf.elementAt(tf.size() - 2)).setText(f.getPath());
		((JTextField)tf.elementAt(tf.size() - 1)).setText("http://127.0.0.1:8089/");
		button(h, "Create WSDL").doClick();

		WsdlSoapDefinitionImpl d = new WsdlSoapDefinitionImpl(f.getPath());
		// There are two operations: echo, exposed from the start, and the moved getQuote.
		assertEquals(2, d.getOperationNames().size());
		// The SOAP action is the handler name, then "#", then the operation; the input namespace
		// is the handler name; the location is the URL typed into the form.
		assertEquals("WSHandler#getQuote", d.getOperationSoapAction("getQuote"));
		assertEquals("WSHandler", d.getOperationInputNamespace("echo"));
		assertEquals("http://127.0.0.1:8089/", d.getOperationLocation("echo"));
	}
}
