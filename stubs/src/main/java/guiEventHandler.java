// Stands in for the admin GUI host program: the base form of an EventHandler, one tab with a guiForm.
import com.renrorel.config.rsConfiguration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class guiEventHandler extends JPanel implements ActionListener
{
	protected String name;
	protected rsConfiguration config;

	private guiForm form;

	public guiEventHandler()
	{
	}

	/**
	 * Component 0 is a JTabbedPane with one tab holding the form of the configuration.
	 */
	public void initGUI()
	{
		removeAll();
		setLayout(new BorderLayout());
		form = new guiForm("EventHandler " + name, config);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("EventHandler", form);
		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Builds the GUI only if a subclass has not built it yet, then shows the values.
	 */
	public void setConfiguration(rsConfiguration c)
	{
		config = c;
		if (getComponentCount() == 0)
			initGUI();
		form.load(c);
	}

	public void actionPerformed(ActionEvent e)
	{
		// no commands of its own
	}
}
