/*
 * Lets the user pick embedded resources from a filtered list while a fixed-size pane previews the
 * selected image. refreshResourcesList fills the list from a ResourceDirector, keeping only
 * resources whose lower-cased key passes one of the given file filters. Each selection change
 * restarts a 250 ms Swing timer, and the preview is drawn only if the item that started it is
 * still selected when the timer fires. Select, Cancel and double-click results go to the
 * Notification given to the constructor.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.filechooserlike.PreviewImageComponent;
import com.callazo.green.builder.foundation.entities.ResourceDirector;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class ResourceChooserPanel extends JPanel {
	/**
	 * Button id passed to Notification.buttonSelected for Select; Cancel passes 1 with null items.
	 */
	public static int SELECT_BUTTON_PRESSED = 2;
	private JList itemList;
	private DefaultListModel model; 
	private PreviewImageComponent previewComponent;
	private ResourceDirector resourceDirector;
	/**
	 * True while populateList rebuilds the model, so the selection listener ignores the changes
	 * that rebuild causes.
	 */
	private boolean isPopulating = false; 
	/**
	 * Item the pending timer tick should preview; it is compared by identity against the current
	 * selection when the timer fires.
	 */
	private MyEmbeddedResource waitingToPreviewItem = null;
	private Timer timer;
	private Notification notification = null;
	
	public ResourceChooserPanel(){
		throw new RuntimeException("Cannot instantiate default constructor for this class!");
	}

	public ResourceChooserPanel(Notification notification){
		this.notification = notification;
		// Fires once after 250 ms without a selection change; stopping it first keeps it from
		// repeating.
		this.timer = new Timer( 250, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer.stop();
				possiblyDisplayPreview();
			}
		});
		// setupUI creates itemList and previewComponent, so it must run before the lines below use
		// them.
		this.setupUI();
		
		previewComponent.setEnabled(true);
		// The list is still empty here, so the selected value is null and the preview step below
		// draws nothing.
		waitingToPreviewItem = (MyEmbeddedResource)itemList.getSelectedValue();
		possiblyDisplayPreview();		
	}
	
	public void refreshResourcesList( ResourceDirector resourceDirector, FileFilter[] fileFilters ){
		// A null director leaves the current list and director untouched.
		if (resourceDirector == null){
			return;
		}
		
		this.resourceDirector = resourceDirector;
		populateList( resourceDirector.getEmbeddedResources(), fileFilters );

		// Population suppresses the selection listener, so the preview for the newly selected
		// first item is requested directly.
		waitingToPreviewItem = (MyEmbeddedResource)itemList.getSelectedValue();
		this.possiblyDisplayPreview();
	}
	
	public void setMultiSelectionEnabled( boolean enableMultiSelect ){
		if (enableMultiSelect){
			this.itemList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		} else {
			this.itemList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		}
	}

	private void setupUI(){
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel topPanel = new JPanel();
		topPanel.setLayout( new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(getListPanel());
		topPanel.add( Box.createRigidArea( new Dimension( 10, 0 )) );
		topPanel.add( getPreviewPanel() );
    	// create button panel
    	JButton selectButton = new JButton("Select");
		selectButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ){
				// Unwraps the list wrappers so the Notification receives EmbeddedResource objects;
				// with no selection it gets an empty array.
				Object[] items = itemList.getSelectedValues();
				Object[] newItems = new Object[items.length];
				for (int i = 0; i < items.length; i++) {
					newItems[i] = ((MyEmbeddedResource)items[i]).getEmbeddedResource();
				}
				notification.buttonSelected( SELECT_BUTTON_PRESSED, newItems);
			}
		});
		
    	JButton cancelButton = new JButton( "Cancel" );    
		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ){
				notification.buttonSelected( 1, null);
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add( Box.createHorizontalGlue() );
		buttonPanel.add( selectButton );
		buttonPanel.add( Box.createRigidArea( new Dimension(5, 0) ) );
		buttonPanel.add( cancelButton );
		buttonPanel.add( Box.createRigidArea( new Dimension(5, 0) ) );
		
		this.add( topPanel );
		this.add( Box.createRigidArea( new Dimension(0, 20) ) );
		this.add( buttonPanel );
		this.setBorder( BorderFactory.createEmptyBorder(10,10,10,10));
	}

	private JPanel getPreviewPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout( panel, BoxLayout.Y_AXIS ));
		JLabel listLabel = new JLabel("Preview:");
		listLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		panel.add( listLabel );
		previewComponent = new PreviewImageComponent();
		previewComponent.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		panel.add( previewComponent );
		// Fixed square size for both the preview and its panel.
		Dimension dim = new Dimension(260, 260);
		previewComponent.setPreferredSize( dim );
		previewComponent.setSize( dim );
		previewComponent.setMinimumSize( dim );
		previewComponent.setMaximumSize( dim );
		panel.setPreferredSize( dim );
		panel.setSize( dim );
		panel.setMinimumSize( dim );
		panel.setMaximumSize( dim );
		previewComponent.setBorder(BorderFactory.createLoweredBevelBorder());
		return panel;
	}

	private JPanel getListPanel(){
		setupList();

		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS) );
		JScrollPane scroll = new JScrollPane(itemList);
		JLabel listLabel = new JLabel("Select a file:");
		listLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		panel.add( listLabel );
		scroll.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		panel.add( scroll );
		return panel;
	}

	private void setupList(){
		// Guard so the list, model and listeners are created only once.
		if (this.itemList == null) {
			this.model = new DefaultListModel();
			this.itemList = new JList( model );
			this.itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.itemList.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && itemList.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
						MyEmbeddedResource selected = (MyEmbeddedResource)(((JList)e.getSource()).getSelectedValue());
						if (selected != null) {
							notification.itemDoubleClicked( selected.getEmbeddedResource() );
						}
					}
				}
			});
			this.itemList.addListSelectionListener( new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) {
						return;
					}
					if (isPopulating) { 
						// During population, the selection list is rebuilt element by element.
						// Ignoring selection changes then avoids needlessly creating preview images.
						return;
					}

					// The lead selection index is the item the user most recently selected, which
					// decides the preview in multiple-selection mode.
					waitingToPreviewItem = 
						(MyEmbeddedResource)itemList.getModel().getElementAt( itemList.getSelectionModel().getLeadSelectionIndex());
					// For example, selections at 0 ms and 100 ms each restart the timer, giving a
					// single preview at about 350 ms.
					if (timer.isRunning()) {
						timer.stop();
					}

					// (Re)start the timer so only the latest selection gets previewed.
					timer.start();
				}
			});
		}
	}

	private void populateList( List items, FileFilter[] fileFilters ){
		isPopulating = true;
		model.clear();
		// A null list leaves the model empty; the flag is reset here because the reset at the end
		// is skipped.
		if (items == null) {
			isPopulating = false;
			return;
		}

		for( Iterator iterator = items.iterator(); iterator.hasNext(); ) {
			boolean addFile = false;
			ResourceDirector.EmbeddedResource resource = (ResourceDirector.EmbeddedResource)iterator.next();
			// A resource is kept as soon as any filter accepts it, so a key "Img/Logo.PNG" is
			// tested as "img/logo.png"; an empty filter array adds nothing.
			for (int index = 0; (index < fileFilters.length) && !addFile; index++) {
				// The filters are applied to the lower-cased resource key as a file name.
				addFile = fileFilters[ index ].accept(new File(resource.getResourceKey().toLowerCase()));
			}
			
			if (addFile) {
				model.addElement( new MyEmbeddedResource(resource) );
			}
		}

		// select top item		
		if (model.getSize() > 0) {
			// This selection fires the listener, which returns early because isPopulating is still
			// true.
			itemList.setSelectedIndex(0);
			Rectangle rect = itemList.getCellBounds( 0, 0 );
			itemList.scrollRectToVisible( rect );
		}
		isPopulating = false;
	}
	
	private void possiblyDisplayPreview() {
		if (itemList.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
			// Only preview if the waiting item is still the selected one.
			if (this.waitingToPreviewItem == this.itemList.getSelectedValue()) {
				this.displayPreviewItem(waitingToPreviewItem);
			}
		} else { // multiple selection mode
			// In multiple-selection mode the waiting item only needs to be one of the selected
			// values.
			Object[] selection = this.itemList.getSelectedValues();
			boolean done = false;
			for (int index = 0; (index < selection.length) && !done; index++) {
				if (this.waitingToPreviewItem == selection[index]) {
					this.displayPreviewItem(waitingToPreviewItem);
					done = true;
				}
			}
		}
	}
	
	private void displayPreviewItem( MyEmbeddedResource item ){
		// Uses the image held by the resource, otherwise asks the director by resource key; if
		// both yield null, null is passed to setPreviewImage.
		if (item != null) {
				BufferedImage image = item.getEmbeddedResource().getImage();
				
				// Fall back to loading the image through the resource director.
				if (image == null) {
					if (this.resourceDirector != null) {
						image = this.resourceDirector.getImageResource(item.getEmbeddedResource().getResourceKey());
					}
				}

				this.previewComponent.setPreviewImage(image);
		}
	}

	public interface Notification {
		public abstract void buttonSelected( int buttonId, Object [] items );
		public abstract void itemDoubleClicked(ResourceDirector.EmbeddedResource resource);
	}

	/**
	 * Wrapper whose toString gives the JList its display label while the resource stays available
	 * to callers.
	 */
	private class MyEmbeddedResource {
		private ResourceDirector.EmbeddedResource resource; 
	
		public MyEmbeddedResource( ResourceDirector.EmbeddedResource resource ) {
			this.resource = resource;
		}
	
		public ResourceDirector.EmbeddedResource getEmbeddedResource() {
			return resource;
		}
	
		public String toString() {
			if (this.resource != null) {
				String path = this.resource.getResourceKey();
				if (ResourceDirector.isEmbeddedPath( path )) {
					// Drops as many leading characters as "resources/" has (10), so a key
					// "resources/icons/a.png" shows as "icons/a.png".
					path = path.substring(("resources" + "/").length());
				}
				return path;
			} else {
				return "";
			}
		}
	}
}
