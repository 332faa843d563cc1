// Stands in for the admin GUI host program: a form with a label and a text field per parameter.
import com.renrorel.config.rsConfiguration;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class guiForm extends JPanel
{
	// parameter name -> its field
	private Hashtable fields = new Hashtable();

	/**
	 * Component 0 is the title, component 1 a JScrollPane over a GridBagLayout panel: a row per
	 * String parameter (label in column 1, field in column 2), then a filler in column 0.
	 */
	public guiForm(String title, rsConfiguration cfg)
	{
		setLayout(new BorderLayout());
		add(new JLabel(title), BorderLayout.NORTH);

		GridBagLayout gbl = new GridBagLayout();
		JPanel panel = new JPanel(gbl);
		GridBagConstraints c = new GridBagConstraints();
		Vector keys = cfg.getParamList();
		int row = 1;
		for (int i = 0; i < keys.size(); i++)
		{
			Object key = keys.get(i);
			Object value = cfg.getParam(key);
			if (!(value instanceof String))
				continue;
			c.gridy = row++;
			c.gridx = 1;
			c.anchor = GridBagConstraints.NORTHEAST;
			c.fill = GridBagConstraints.NONE;
			c.ipadx = 20;
			c.ipady = 10;
			c.weightx = 0;
			JLabel l = new JLabel(key.toString());
			gbl.setConstraints(l, c);
			panel.add(l);

			c.gridx = 2;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.ipadx = 10;
			c.ipady = 0;
			c.weightx = 9;
			JTextField tf = new JTextField((String)value);
			gbl.setConstraints(tf, c);
			panel.add(tf);
			fields.put(key, tf);
		}
		// filler
		c.gridy = row;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 1.0;
		JLabel filler = new JLabel("");
		gbl.setConstraints(filler, c);
		panel.add(filler);

		add(new JScrollPane(panel), BorderLayout.CENTER);
	}

	/**
	 * Shows the values of cfg in the fields.
	 */
	public void load(rsConfiguration cfg)
	{
		for (Enumeration e = fields.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			Object value = cfg.getParam(key);
			((JTextField)fields.get(key)).setText(value == null ? "" : value.toString());
		}
	}
}
