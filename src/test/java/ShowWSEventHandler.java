/*
 * Drives the Web Service EventHandler form the way a user would, then records the outcome. main
 * fills RSAdmin.gTasks and builds a port-listener configuration. It then builds and operates the
 * form on the event thread. Back on the main thread it takes the screenshot and prints the edited
 * configuration and the WSDL file size. The all and button helpers find components by class and by
 * label text, and WSEventHandlerTest reuses all.
 */
import com.renrorel.config.rsConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * java ShowWSEventHandler <png>
 * Shows the Web Service EventHandler form in a window with a sample configuration and three
 * AssemblyLines, exposes getQuote, creates out.wsdl in a temp directory and saves a screenshot.
 */
public class ShowWSEventHandler
{
	/**
	 * These are static so the Runnable can set them and main can read them after invokeAndWait
	 * returns.
	 */
	static JFrame frame;
	static rsConfiguration cfg;
	static File wsdl;

	public static void main(String[] args) throws Exception
	{
		RSAdmin.gTasks.put("getQuote", new TreeMap());
		RSAdmin.gTasks.put("echo", new TreeMap());
		RSAdmin.gTasks.put("lookupUser", new TreeMap());
		TreeMap m = new TreeMap();
		m.put("class", "com.renrorel.switchboard.WebServiceSwitchboard");
		m.put("enabled", "true");
		m.put("wsdlURL", "quote.wsdl");
		m.put("tcpPort", "8089");
		// gone names no AssemblyLine in gTasks, so the form drops it and only echo stays exposed.
		m.put("exposedAssemblyLines", new Vector(Arrays.asList("echo", "gone")));
		cfg = new rsConfiguration(m, null, rsConfiguration.RC_PORTLISTENER);
		wsdl = new File(Files.createTempDirectory("wsdl").toFile(), "out.wsdl");

		// invokeAndWait builds and clicks the Swing components on the event thread, and main waits
		// for all of it before the capture.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				guiWSEventHandler h = new guiWSEventHandler();
				h.setName("WSHandler");
				h.setConfiguration(cfg);
				frame = new JFrame("Web Service EventHandler");
				frame.getContentPane().add(h.getForm());
				frame.pack();
				frame.setVisible(true);

				((JList)all(h, JList.class).get(1)).setSelectedValue("getQuote", true);
				// Moves getQuote, selected in the second list (the available AssemblyLines), into
				// the exposed list.
				button(h, "    <    ").doClick();
				// The WSDL file name and service URL fields are the last two text fields in
				// depth-first order.
				Vector tf = all(h, JTextField.class);
				((JTextField)tf.get(tf.size() - 2)).setText(wsdl.getPath());
				((JTextField)tf.get(tf.size() - 1)).setText("http://127.0.0.1:8089/");
				button(h, "Create WSDL").doClick();
			}
		});
		Robot robot = new Robot();
		// waitForIdle and the delay give the window time to finish painting before the capture.
		robot.waitForIdle();
		robot.delay(500);
		Rectangle r = frame.getBounds();
		ImageIO.write(robot.createScreenCapture(r), "png", new File(args[0]));
		System.out.println("exposedAssemblyLines = " + cfg.getParam("exposedAssemblyLines"));
		System.out.println(wsdl + ": " + wsdl.length() + " bytes");
		frame.dispose();
		// System.exit ends the JVM even if AWT threads are still running.
		System.exit(0);
	}

	static AbstractButton button(Container c, String text)
	{
		Vector v = all(c, AbstractButton.class);
		for (int i = 0; i < v.size(); i++)
			if (((AbstractButton)v.get(i)).getText().equals(text))
				return (AbstractButton)v.get(i);
		// Returns null if no button has exactly this text, spaces included.
		return null;
	}

	// the components of class cls below c, depth first
	static Vector all(Container c, Class cls)
	{
		Vector v = new Vector();
		Component[] k = c.getComponents();
		for (int i = 0; i < k.length; i++)
		{
			if (cls.isInstance(k[i]))
				v.add(k[i]);
			// Every Container is searched as well, so a match nested inside another match is also
			// returned.
			if (k[i] instanceof Container)
				v.addAll(all((Container)k[i], cls));
		}
		return v;
	}
}
