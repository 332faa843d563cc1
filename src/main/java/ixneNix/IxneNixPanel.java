package ixneNix;

import com.renrorel.config.rsConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Two-list picker: exposed AssemblyLines on the left, available ones on the right, navigation
 * buttons between them. Every key of the AssemblyLine map is in exactly one list. The exposed list
 * is copied into the configuration parameter after every change.
 */
public class IxneNixPanel extends JPanel implements ActionListener 
{
	private static final String CAPT_MOVE_LEFT = "    <    ";
	private static final String CAPT_MOVE_RIGHT = "    >    ";
	private static final String TIP_MOVE_LEFT = "move selected AssemblyLine to the exposed list";
	private static final String TIP_MOVE_RIGHT = "remove selected AssemblyLine from the exposed list";
	private static final String LBL_EXPOSED_ALS = "Exposed AssemblyLines";
	private static final String LBL_AVAILABLE_ALS = "Available AssemblyLines";
	private static final int PREF_SIZE_AL_LIST_WIDTH = 265;
	private static final int PREF_SIZE_AL_LIST_HEIGHT = 135;
	private static final String CMD_ADD_AL = "cmd_AddAssemblyLine";
	private static final String CMD_REMOVE_AL = "cmd_RemoveAssemblyLine";
    protected SortedListModel mLmExposedAL = null;
    protected SortedListModel mLmAvailableAL = null;
    protected JList mLstExposedAL = null;
    protected JList mLstAvailableAL = null;
    
    protected rsConfiguration mConfiguration = null;
    protected String mALParamName = null;
    protected TreeMap mAssemblyLines = null;
	
	/**
	 * The models must exist before the JLists that show them. updateConfiguration runs right away,
	 * so the stored parameter is replaced by the filtered, sorted list even if the user changes
	 * nothing. The order of the add calls gives the left-to-right placement.
	 */
	public IxneNixPanel( rsConfiguration config, String paramName, TreeMap assemblyLines )
	{
		// super
		super( new FlowLayout(FlowLayout.LEFT,0,0) );
		
		// remember data structs
		mConfiguration = config;
		mALParamName = paramName;
		mAssemblyLines = assemblyLines;
		
		// create lists
		createListModels();
		mLstExposedAL = new JList(mLmExposedAL);
		mLstExposedAL.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		mLstAvailableAL = new JList(mLmAvailableAL);
		mLstAvailableAL.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		
		// update configuration to reflect exposed AL list
		updateConfiguration();
		
		// create GUI
		createAndAddListPanel( mLstExposedAL, LBL_EXPOSED_ALS );
		createAndAddNavigationPanel();
		createAndAddListPanel( mLstAvailableAL, LBL_AVAILABLE_ALS );
	}
    
    protected void createListModels()
    {
    	HashSet exposedAL = new HashSet();
    	
    	// create the list of exposed AL
    	mLmExposedAL = new SortedListModel();
    	// if config param is not set, go with empty vector
    	Vector alNameList = (Vector)mConfiguration.getParam(mALParamName);
    	if( alNameList != null )
    	{
	    	// iterate through the given names
	    	for( int i = 0; i < alNameList.size(); i++ )
	    	{
	    		String alName = (String)(alNameList.get(i));
	    		// Null names and names missing from the AssemblyLine map are dropped here, so they
	    		// vanish from the configuration on the next update.
	    		if( (alName != null) && (mAssemblyLines.containsKey(alName)) )
	    		{
	    			// add it to the exposed list
	    			mLmExposedAL.addElement( alName );
	    			exposedAL.add(alName);
	    		}
	    	}
    	}
    	
    	// now, create the list of available AL
    	mLmAvailableAL = new SortedListModel();
    	// Every key that is not exposed is available. Keys are cast to String, so a non-String key
    	// throws ClassCastException.
    	for( Iterator it = mAssemblyLines.keySet().iterator(); it.hasNext(); )
    	{
    		String name = (String)(it.next());
    		// if the AL is not exposed, it's available
    		if( !(exposedAL.contains(name)) )
    		{
    			mLmAvailableAL.addElement(name);
    		}
    	}
    }
    
	protected void createAndAddListPanel( JList list, String listCaption )
    {
        // add a title to the panel
        JScrollPane scrollPane = new JScrollPane( list );
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        panel.add( new JLabel(listCaption), BorderLayout.NORTH );
        panel.add( scrollPane, BorderLayout.CENTER );
        
        // set list panel size
        panel.setPreferredSize( new Dimension(PREF_SIZE_AL_LIST_WIDTH,PREF_SIZE_AL_LIST_HEIGHT) );
        
        add( panel );
    }
    
    protected void createAndAddNavigationPanel()
    {        
        // "<" moves the selection from the available list on the right to the exposed list on the
        // left; ">" does the reverse.
        JButton leftButton = new JButton(CAPT_MOVE_LEFT);
        leftButton.setActionCommand(CMD_ADD_AL);
        leftButton.addActionListener(this);
        leftButton.setToolTipText(TIP_MOVE_LEFT);
        JButton rightButton = new JButton(CAPT_MOVE_RIGHT);
        rightButton.setActionCommand(CMD_REMOVE_AL);
        rightButton.addActionListener(this);
        rightButton.setToolTipText(TIP_MOVE_RIGHT);
        JPanel panel = new JPanel();
        panel.setLayout( new GridLayout(2,1,10,10) );
        panel.add(leftButton);
        panel.add(rightButton);
        panel.setBorder( BorderFactory.createEmptyBorder(0,15,0,15) );
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BorderLayout() );
        mainPanel.add(new JLabel(" "),BorderLayout.NORTH); // align with top of list...
        mainPanel.add(panel,BorderLayout.CENTER);
        
        add( mainPanel );
    }
    
    protected void updateConfiguration()
    {
		// getAll returns a copy, so the configuration holds a snapshot that later list edits do
		// not change until the next call.
		mConfiguration.setParam( mALParamName, mLmExposedAL.getAll() );
    }
    
    public void actionPerformed( ActionEvent e ) {
        String command = e.getActionCommand();
        
        if( command.equals(CMD_ADD_AL) )
        {
        	if( mLmAvailableAL.getSize() > 0 )
        	{
        		// With no selection this is -1, which remove rejects by returning null.
        		int selectedIdx = mLstAvailableAL.getSelectedIndex();
        		
        		// get the selected AssemblyLine from the available list
        		String alName = mLmAvailableAL.remove( selectedIdx );
        		// nothing selected, nothing to move
        		if( alName != null )
        		{
        			// add it to the exposed list
        			mLmExposedAL.addElement( alName );
        			
        			// reflect changes in the configuration
        			updateConfiguration();
        		}
        	}
        }
        else if( command.equals(CMD_REMOVE_AL) )
        {
        	if( mLmExposedAL.getSize() > 0 )
        	{
        		int selectedIdx = mLstExposedAL.getSelectedIndex();
        		
        		// get the selected AssemblyLine from the exposed list
        		String alName = mLmExposedAL.remove( selectedIdx );
        		// nothing selected, nothing to move
        		if( alName != null )
        		{
        			// add it to the available list
        			mLmAvailableAL.addElement( alName );
        			
        			// reflect changes in the configuration
        			updateConfiguration();
        		}
        	}
        }
   }
}
