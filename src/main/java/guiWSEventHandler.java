import ixneNix.IxneNixPanel;

import com.renrorel.config.rsConfiguration;
import com.renrorel.webService.wsdl.WsdlUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Form panel that adds AssemblyLine exposure rows and WSDL creation controls to the base handler's
 * form; getForm returns the panel itself.
 */
public class guiWSEventHandler extends guiEventHandler implements guiFormInterface 
{
	private static final String PARAM_NAME_EXPOSED_AL = "exposedAssemblyLines";
	// TODO add captions and strings to properties file
	private static final String LBL_SERVICE_OPERATIONS = "Service operations";
	private static final String LBL_CREATE_WSDL_FILE_NAME = "WSDL File Name";
	private static final String LBL_WEB_SERVICE_URL = "Web Service URL";
	private static final String BTN_CREATE_WSDL = "Create WSDL";
	private static final String CMD_CREATE_WSDL = "cmd_CreateWsdl";
	private static final String TIP_CREATE_WSDL = "create and save WSDL document for the exposed AssemblyLines";
	private static final String EXC_COULD_NOT_CREATE_WSDL = "Could not create WSDL document.";
    
    // GUI data
    private JTextField mTfCreateWsdlFileName = null;
    private JTextField mTfCreateWsdlUrl = null;

	public JPanel getForm()
    {
        return this;
    }
	
	public String getName()
    {
        return super.name;
    }
	
	public void setName( String name )
    {
        super.name = name;
    }
    
    public void close()
    {
        // nothing to do
    }
	
	public void setConfiguration( rsConfiguration config )
    {
        // The config must be assigned before initGUI, because the AssemblyLine selector built
        // there reads super.config and writes back to it.
        super.config = config;
        
        // Override a few methods in the super-class which handels the GUI creation
        // In order to fully acommodate the web service specific needs
        
        // The order is important!!!
        // In order to change the GUI before it is created
        // All of the overridden methods must get called prior to the
        // Creation of the GUI.
        
        // re-build and re-factor the GUI
        initGUI();
        
    	// configure the GUI
    	super.setConfiguration( config );
    }
	
	protected void createAndAddServiceOperationsPanel( JPanel panel, GridBagConstraints constraints )
    {
		GridBagLayout gbl = (GridBagLayout)(panel.getLayout() );
		
		// add label
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.gridx = 1;
		constraints.ipadx = 20;
		constraints.ipady = 10;
		JLabel l = new JLabel( LBL_SERVICE_OPERATIONS );
    	gbl.setConstraints( l, constraints );
   		panel.add( l );

   		// add the list
   		constraints.gridx++;
   		constraints.anchor = GridBagConstraints.NORTHWEST;
   		constraints.ipadx = 10;
    	// The selector writes the exposed list into the configuration under PARAM_NAME_EXPOSED_AL
    	// as soon as it is built. createAndSaveWsdlDocument reads that same key.
    	IxneNixPanel ixneNix = new IxneNixPanel( super.config, PARAM_NAME_EXPOSED_AL, RSAdmin.gTasks );
    	gbl.setConstraints( ixneNix, constraints );
    	panel.add( ixneNix );
    }
	
	/**
	 * set grid bag constraints and add component to panel 
	 */
	protected void addLabel( JLabel label, JPanel panel, GridBagConstraints constraints )
	{
		// The same constraints object is shared with addTextField, so fill and both weights are
		// reset here. Otherwise a label would inherit HORIZONTAL fill and weightx 9 from the
		// previous field.
		GridBagLayout gbl = (GridBagLayout)(panel.getLayout() );
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 1;
		constraints.ipadx = 20;
		constraints.ipady = 10;
		constraints.weightx = 0;
		constraints.weighty = 0;
		gbl.setConstraints( label, constraints );
		panel.add( label );
	}
	
	/**
	 * set grid bag constraints and add component to panel 
	 */
	protected void addTextField( JTextField textField, JPanel panel, GridBagConstraints constraints )
	{
		GridBagLayout gbl = (GridBagLayout)(panel.getLayout() );
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// This is relative to the gridx of 1 set by addLabel, so call it right after addLabel; the
		// field then lands in column 2.
		constraints.gridx++;
		constraints.ipadx = 10;
		constraints.ipady = 0;
		// Only the field column takes extra width; weighty stays at the 0 left by addLabel.
		constraints.weightx = 9;
		gbl.setConstraints( textField, constraints );
		panel.add( textField );
	}
	
	protected void createAndAddWSDLCreationPanel( JPanel panel, GridBagConstraints constraints )
    {
		GridBagLayout gbl = (GridBagLayout)(panel.getLayout() );
		
		// create wsdl file name
		addLabel( new JLabel( LBL_CREATE_WSDL_FILE_NAME ), panel, constraints );
		mTfCreateWsdlFileName = new JTextField();
		addTextField( mTfCreateWsdlFileName, panel, constraints );
		
		// create web service url
		constraints.gridy++;
		addLabel( new JLabel( LBL_WEB_SERVICE_URL ), panel, constraints );
		mTfCreateWsdlUrl = new JTextField();
		addTextField( mTfCreateWsdlUrl, panel, constraints );
		
		// add button
		constraints.gridy++;
		// gridx is still 2 from the last addTextField, so the button sits under the text fields
		// rather than under the labels.
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.ipadx = 10;
		constraints.ipady = 0;
		JButton button = new JButton( BTN_CREATE_WSDL );
    	button.setActionCommand( CMD_CREATE_WSDL );
    	button.addActionListener( this );
    	button.setToolTipText( TIP_CREATE_WSDL );
    	gbl.setConstraints( button, constraints );
    	panel.add( button );
    }
	
	protected void createAndAddFiller( JPanel panel, GridBagConstraints constraints )
    {
        GridBagLayout gbl = (GridBagLayout)(panel.getLayout() );
        
        // The filler in column 0 takes all spare height, keeping the rows above packed at the top.
        constraints.weighty = 1.0;
        constraints.gridx = 0;
        
        JLabel l = new JLabel( "" );
        gbl.setConstraints( l, constraints );
        panel.add( l );
    }
    
    /**
     * Assumes component 0 is a JTabbedPane holding a guiForm, whose component 1 is a JScrollPane
     * with a GridBagLayout JPanel as its view, ending in a filler. Any other structure fails the
     * casts with ClassCastException. If no guiForm is found, nothing is added. The old filler is
     * removed first so the new rows come before the new filler; removing from an empty panel
     * throws.
     */
    public void initGUI()
    {
    	super.initGUI();
    	
        // reference the form's sub-components
        final int FORM_PANEL_POS = 0;
        // reference the forms panel
        Container tabbedPane = (JTabbedPane)getComponent( FORM_PANEL_POS );
        // in order to access forms and change their layout, first get the components collection
        Component components[] = tabbedPane.getComponents();
        // get a ref to the first form. the first form is the only form currently used
        guiForm form = null;
        for( int i = 0; i < components.length; i++ )
        {
        	if( components[i] instanceof guiForm )
    		{
        		form = (guiForm)components[i];
        		break;
    		}
        }
        
        // if the form was found
        if( form != null )
        {
        	// Getting the panel to be edited is long and tedious
        	final int FORM_SCROLL_PANE_POS = 1;
	    	// get the form's panel
	    	JPanel formPanel = (JPanel)(((JScrollPane)(form.getComponent( FORM_SCROLL_PANE_POS ))).getViewport().getComponent( 0 ));
        
	        // Remove the filler
	        formPanel.remove( formPanel.getComponentCount()-1 );
	        
	        // Constraints to be used
	        GridBagConstraints constraints = new GridBagConstraints();
	        constraints.gridx = 0;
	        // Assumes two components per existing row, a label and a field. For example, 6
	        // components left after removing the filler give gridy 4.
	        constraints.gridy = (formPanel.getComponentCount()/2) + 1;
	        
	        // and add the AssemblyLine editor
	    	createAndAddServiceOperationsPanel( formPanel, constraints );
	    	
	    	// The constraints object is shared, so gridy increments made inside the create methods
	    	// carry over. With N as the first gridy, the rows are: operations N, file name N+1,
	    	// URL N+2, button N+3, filler N+4.
	    	constraints.gridy++;
	        
	        // and add the wsdl document creater
	    	createAndAddWSDLCreationPanel( formPanel, constraints );
	    	
	    	constraints.gridy++;
	    	
	    	// Add filler
	    	createAndAddFiller( formPanel, constraints );
        }
    }
    
    /**
     * Only reachable from the button, which exists only when initGUI found the form, so both
     * fields are set. Blank fields are passed through unchanged. Any Exception from WSDL
     * generation is only shown in an error dialog and is not rethrown.
     */
    protected void createAndSaveWsdlDocument()
    {
    	String wsdlFileName = mTfCreateWsdlFileName.getText();
    	String webServiceUrl = mTfCreateWsdlUrl.getText();
    	// TODO notify user if a certain field is blank

    	// get the exposed assembly lines
    	Vector exposedALs = (Vector)super.config.getParam( PARAM_NAME_EXPOSED_AL );

    	try {
	    	
			// write WSDL to file
			WsdlUtils.generateWsdlByOperationNames( wsdlFileName, exposedALs, webServiceUrl, super.name, super.name );
			
    	} catch (Exception e) {
    		// notify user if something went wrong
    		JOptionPane.showMessageDialog( this, e.toString(), EXC_COULD_NOT_CREATE_WSDL, JOptionPane.ERROR_MESSAGE );
		}
    }
	
	/**
	 * Only the Create WSDL command is handled here; every other command goes to the base handler.
	 */
	public void actionPerformed( ActionEvent evt ) 
	{
		String command = evt.getActionCommand();
   		if( command.equals(CMD_CREATE_WSDL) )
   		{
   			createAndSaveWsdlDocument();
   		}
   		else
   		{
   			super.actionPerformed( evt );
   		}
	}
}
