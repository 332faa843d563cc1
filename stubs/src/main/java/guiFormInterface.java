// Stands in for the admin GUI host program: the interface of its form panels.
import com.renrorel.config.rsConfiguration;

import javax.swing.JPanel;

public interface guiFormInterface
{
	public JPanel getForm();

	public String getName();

	public void setName(String name);

	public void close();

	public void setConfiguration(rsConfiguration config);
}
