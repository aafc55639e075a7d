/*
 * A read-only editor that shows a Link as text in a label, with a "..." button beside it. get()
 * builds the Link from the inherited configDescription's LinkInfo, which names a master config
 * path and a property, and caches it in the link field. The button calls get(), asks the user to
 * confirm, and opens the linked property through ConfigTreeUtils. set() and clear() change only
 * the label, so the cached link and the displayed text are kept apart.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.Link;
import com.aldavio.configuration.data.LinkInfo;
import com.aldavio.configuration.ui.tree.ConfigTreeUtils;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The <code>LinkEditor</code> Live Link property to source property. this is
 * read-only property editor.
 * 
 */
@SuppressWarnings("rawtypes")
public class LinkEditor extends AbstractConfigEditor {

	private JButton	navigateButton;
	private JLabel	linkLabel;
	private Link	link	= null;
	private JPanel	mainPanel;


	public LinkEditor() {

		// init must run first because createComponent wires up the button, label and panel that it
		// creates.
		init();
		createComponent();
	}


	private void init() {

		navigateButton = new JButton( "..." );
		linkLabel = new JLabel();
		mainPanel = new JPanel();
	}


	public Object get() throws Exception {

		// Once built, the link is reused on every later call, even if set() has since shown a
		// different Link.
		if ( link != null )
			return link;

		ConfigDescription propertyConfigDescription = configDescription;
		LinkInfo linkInfo = propertyConfigDescription.getLinkInfo();
		// A property with no link info has no link, so null is returned and nothing is cached.
		if ( linkInfo == null )
			return null;

		String instanceName = null;
		ConfigDescription masterConfigDesc = ConfigCollectionManager.getInstance()
				.getConfigDescriptionCollection().lookupByConfigKey(
						linkInfo.getLinkPath() );

		// Only a single-instance master is supported. Its instance name is taken from the last
		// part of the link path. The exception is not cached, so every call tries again and fails
		// the same way.
		if ( !masterConfigDesc.hasMultipleInstances() ) {
			instanceName = ConfigHelper.getConfigDescriptionLastPath( linkInfo.getLinkPath() );
			link = new Link(
					new ConfigPath( linkInfo.getLinkPath(), instanceName ),
					linkInfo.getProperty() );
			return link;
		}
		else
			throw new Exception( "Multiple Instance Not Supported" );

	}


	public void set( final Object value ) {

		if ( !( value instanceof Link ) )
			return;
		Link linkObj = (Link) value;
		linkLabel.setText( linkObj.toString() );
	}


	private void createComponent() {

		navigateButton.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e ) {

				try {
					// Clicking calls get(), so the first click may be the point where the link is
					// built.
					Link link = (Link) get();
					String message = "Do you want to navigate to the Source Link -->" 
						+ link.getConfigPath().getConfigDescriptionPath() + "/"
						+ link.getProperty() + " ?";
					int option = JOptionPane.showConfirmDialog( 
							SwingUtilities.getWindowAncestor( mainPanel ), 
							message, "Navigate", JOptionPane.YES_NO_OPTION );
					if ( option == JOptionPane.YES_OPTION )
						ConfigTreeUtils.navigateAndLaunchPropertyEditor( 
								link.getConfigPath().getConfigDescriptionPath(), 
								link.getConfigPath().getInstanceName(), 
								link.getProperty() );
				} catch ( Exception e1 ) {
					// Any failure, including a thrown "Multiple Instance Not Supported", is logged
					// at level 5 and shown to the user next to the editor panel.
					Log.logException( 5, e1 );
					UIUtils.showError( e1.getMessage(), getEditorComponent() );
				}
			}
		} );
		mainPanel.setLayout( new BorderLayout() );
		// With no constraint, BorderLayout puts the label in the centre, so it takes the width the
		// east button leaves.
		mainPanel.add( linkLabel );
		mainPanel.add( navigateButton, BorderLayout.EAST );
	}


	public void clear() {

		// The cached link stays, so get() still returns it after clear().
		linkLabel.setText( "" );

	}


	public JComponent getEditorComponent() {

		return mainPanel;
	}


	@Override
	public void onConfigChange( String configPath, Object newValue ) {

	}
}
