// Stands in for the admin GUI host program: only its table of AssemblyLines.
import java.util.TreeMap;

public class RSAdmin
{
	/** AssemblyLine name -> its configuration; the host fills it from the task section. */
	public static TreeMap gTasks = new TreeMap();
}
