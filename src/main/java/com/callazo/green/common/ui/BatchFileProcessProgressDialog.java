/*
 * Shows a modal progress window for a batch file run, driven by the
 * BatchFileProcessor.UIInteraction callbacks. Each callback hands its work to the Swing event
 * thread with invokeLater, so the processor may call them from another thread. starting clears the
 * list, locks the filter buttons and Close, and shows the dialog; reportProgress moves the bar;
 * each processingFileComplete adds a ProgressListEntry to the master list model; complete unlocks
 * the controls. Afterwards the radio buttons switch the JList between the master model and a
 * filtered copy, and a custom renderer draws each entry with an icon for its result.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.BatchFileProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BatchFileProcessProgressDialog extends JDialog 
	implements BatchFileProcessor.UIInteraction{

	private JList progressList;
	
	/**
	 * Master model holding every entry of the current run; filtered views are built from it, and
	 * starting clears it.
	 */
	private DefaultListModel allProgressListModel = new DefaultListModel();

	private JScrollPane progressScrollPane;
	
	private JProgressBar progressBar;
	
	private JButton closeButton;
	
	private JRadioButton allRadioButton;
	
	private JRadioButton successesRadioButton;
	
	private JRadioButton failuresRadioButton;
	
	private JRadioButton notProcessedButton;
	
	private ButtonGroup progressListViewGroupButton;
	
	public BatchFileProcessProgressDialog(Dialog ownerDialog) {
		// Modal, so setVisible(true) at the end of starting blocks that runnable while Swing keeps
		// dispatching other events, which lets the later progress callbacks still run.
		super(ownerDialog, "Progress...", true);
		init();
	}
	
	public BatchFileProcessProgressDialog(Frame ownerFrame) {
		super(ownerFrame, "Progress...", true); 
		init();
	}
	
	private void init() {
		// loadImage throws a RuntimeException when a resource can't be found or read, so
		// construction fails if any of these three images is absent.
		errorIcon = new ImageIcon(loadImage("resources/general/error.png"));
		successfulIcon = new ImageIcon(loadImage("resources/general/successful.gif"));
		warningIcon = new ImageIcon(loadImage("resources/general/warning.gif"));
		
		final Container dialogPane = getContentPane();
		dialogPane.setLayout(new BoxLayout(dialogPane, BoxLayout.Y_AXIS));
		
		//////////
		//Set up progresspanel
		/////////
		//Here we can set the progress bar and the list that shows messages
		
		JPanel progressBarPanel = new JPanel();
		progressBarPanel.setLayout(new BoxLayout(progressBarPanel, BoxLayout.X_AXIS));
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setMinimum(0);
		// The 0 to 100 range matches the percentages passed to reportProgress.
		progressBar.setMaximum(100);
		progressBarPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		progressBarPanel.add(progressBar);
		progressBarPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		
		JPanel progressListPanel = new JPanel();
		progressListPanel.setLayout(new BoxLayout(progressListPanel, BoxLayout.X_AXIS));
		
		progressList = new JList();
		progressList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		progressList.setModel(allProgressListModel);
		progressList.setCellRenderer(new ProgressListCellRenderer());
		
		progressScrollPane = new JScrollPane(progressList);
		progressListPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		progressListPanel.add(progressScrollPane);
		progressListPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		
		/////////
		//Set up list view button(s) panel
		/////////

		JPanel showProgressRadioButtonPanel = new JPanel();
		showProgressRadioButtonPanel.setLayout(new BoxLayout(showProgressRadioButtonPanel, BoxLayout.X_AXIS));
		
		JPanel titleShowProgressRadioButtonPanel = new JPanel();
		titleShowProgressRadioButtonPanel.setLayout(new BoxLayout(titleShowProgressRadioButtonPanel, BoxLayout.X_AXIS));
		titleShowProgressRadioButtonPanel.setBorder(BorderFactory.createTitledBorder("Show"));
		
		allRadioButton = new JRadioButton("All");
		// Both listeners are field initializers, which run before the constructor body calls init,
		// so they are already set when attached here.
		allRadioButton.addActionListener(viewFilesActionListener);
		allRadioButton.setSelected(true);
		
		successesRadioButton = new JRadioButton("Successes");
		successesRadioButton.addActionListener(viewFilesActionListener);
		
		failuresRadioButton = new JRadioButton("Failures");
		failuresRadioButton.addActionListener(viewFilesActionListener);
		
		notProcessedButton = new JRadioButton("Not Processed");
		notProcessedButton.addActionListener(viewFilesActionListener);
		
		progressListViewGroupButton = new ButtonGroup();
		progressListViewGroupButton.add(allRadioButton);
		progressListViewGroupButton.add(successesRadioButton);
		progressListViewGroupButton.add(failuresRadioButton);
		progressListViewGroupButton.add(notProcessedButton);
		
		titleShowProgressRadioButtonPanel.add(Box.createHorizontalGlue());
		titleShowProgressRadioButtonPanel.add(allRadioButton);
		titleShowProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		titleShowProgressRadioButtonPanel.add(successesRadioButton);
		titleShowProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		titleShowProgressRadioButtonPanel.add(failuresRadioButton);
		titleShowProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		titleShowProgressRadioButtonPanel.add(notProcessedButton);
		titleShowProgressRadioButtonPanel.add(Box.createHorizontalGlue());
		
		showProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		showProgressRadioButtonPanel.add(titleShowProgressRadioButtonPanel);
		showProgressRadioButtonPanel.add(Box.createRigidArea(new Dimension(15, 0)));

		
		//set up button panel
		
		JPanel closeButtonPanel = new JPanel();
		closeButtonPanel.setLayout(new BoxLayout(closeButtonPanel, BoxLayout.X_AXIS));
		
		closeButton = new JButton("Close");
		closeButton.addActionListener(closeActionListener);
		
		closeButtonPanel.add(Box.createHorizontalGlue());
		closeButtonPanel.add(closeButton);
		closeButtonPanel.add(Box.createHorizontalGlue());
		
		dialogPane.add(Box.createRigidArea(new Dimension(0, 15)));
		dialogPane.add(progressBarPanel);
		dialogPane.add(Box.createRigidArea(new Dimension(0, 10)));
		dialogPane.add(progressListPanel);
		dialogPane.add(Box.createRigidArea(new Dimension(0, 10)));
		dialogPane.add(showProgressRadioButtonPanel);
		dialogPane.add(Box.createRigidArea(new Dimension(0, 10)));
		dialogPane.add(closeButtonPanel);
		dialogPane.add(Box.createRigidArea(new Dimension(0, 15)));
		
		this.setSize(400, 350);
	}
	
	private ActionListener closeActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only hides the dialog; Close stays disabled from starting until complete.
			setVisible(false);
		}
	};
	
	private ActionListener viewFilesActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {

			if (allRadioButton.isSelected()) {
				//set the progress list model back to the complete model
				if (progressList.getModel() != allProgressListModel) {
					progressList.setModel(allProgressListModel);
				}
			}
			else {
				
				// Success is the fallback when neither Failures nor Not Processed is selected,
				// which leaves the Successes button.
				BatchFileProcessor.Result viewResultType = BatchFileProcessor.Result.Success;
				
				if (failuresRadioButton.isSelected())
					viewResultType = BatchFileProcessor.Result.Failure;
				else if (notProcessedButton.isSelected())
					viewResultType = BatchFileProcessor.Result.NotProcessed;

				//go through the entire list of processed files and build a model
				//holding only the entries with the selected result
				final DefaultListModel specificProgressListModel = new DefaultListModel();
				
				// The filtered model is a snapshot of the master model at click time; later
				// entries show up only after another click, and starting switches back to the
				// master model anyway.
				final Enumeration allProgressListEnumeration = allProgressListModel.elements();
				
				while (allProgressListEnumeration.hasMoreElements()) {
				
					ProgressListEntry progressListEntry = (ProgressListEntry)allProgressListEnumeration.nextElement();
					
					if (progressListEntry.result == viewResultType) {
						specificProgressListModel.addElement(progressListEntry);
					}
				}
				
				progressList.setModel(specificProgressListModel);
			}
		}
	};
	
	private class ProgressListEntry {
		
		// this will be the object that goes into the JList
		// it knows the result of the processing and the file
		public ProgressListEntry (final File processedFile, final String optionalInfo, final BatchFileProcessor.Result result) {
			this.processedFile = processedFile;
			this.message = optionalInfo;
			this.result = result;
		}
		
		public BatchFileProcessor.Result result = BatchFileProcessor.Result.NotProcessed;
		
		public File processedFile;
		
		public String message;
		
		@Override
		public String toString() {
			
			// For file "/data/a.csv" with message "bad header" this gives "/data/a.csv; bad
			// header"; a null message gives only the path.
			return processedFile.getAbsolutePath() + (message != null ? ("; " + message) : "");
		}
	}
	
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	/**
	 * getNoFocusBorder returns this private border when a security manager is installed and the
	 * protected, replaceable noFocusBorder otherwise.
	 */
	private static Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	
	//uses a JLabel to be able to display an icon and text
    private class ProgressListCellRenderer extends MultilineLabel implements ListCellRenderer{

        public ProgressListCellRenderer() {
            super();
            // Opaque so the per-row background set while rendering is actually painted.
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            setComponentOrientation(list.getComponentOrientation());
            
            // Every element is cast to ProgressListEntry, which holds since only those are added
            // to any model shown; as one renderer instance draws all rows, a result matching none
            // of the three keeps the previous row's icon.
            BatchFileProcessor.Result result = ((ProgressListEntry)value).result;
            
            if (result == BatchFileProcessor.Result.Success) {
        		setIcon(successfulIcon);
        	}
        	else if (result == BatchFileProcessor.Result.NotProcessed) {
        		setIcon(warningIcon);
        	}
        	else if (result == BatchFileProcessor.Result.Failure) {
        		setIcon(errorIcon);
        	}
            
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // The foreground is set above first, so the HTML text gets the colour matching the
            // selection state and can wrap over several lines.
            final String htmlText = MultilineLabel.getHTMLFormattedString(value.toString(), getFont(), false, getForeground());
            setText(htmlText);
            setVerticalAlignment(JLabel.TOP);

            setEnabled(list.isEnabled());
            setFont(list.getFont());

            // A focused cell takes the look-and-feel focus border, preferring the selected-focus
            // variant; an unfocused cell gets a one pixel empty border so the text stays in place
            // either way.
            Border border = null;
            if (cellHasFocus) {
                if (isSelected) {
                    border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
                }
                if (border == null) {
                    border = UIManager.getBorder("List.focusCellHighlightBorder");
                }
            } else {
                border = getNoFocusBorder();
            }
            setBorder(border);

            return this;
        }
        private Border getNoFocusBorder() {
            if (System.getSecurityManager() != null) {
                return SAFE_NO_FOCUS_BORDER;
            } else {
                return noFocusBorder;
            }
        }
    }
    
    private BufferedImage loadImage(final String imageName) {
		
		// Looked up through this class's loader, so the name is relative to the classpath root.
		URL imageURL = this.getClass().getClassLoader().getResource(imageName);
    	
        try {
        	if (imageURL != null) {
	            return ImageIO.read(imageURL);
        	}
        }
        catch (IOException ioe) {
        }
        
        // Reached both when the resource is absent and when reading it throws an IOException.
        throw new RuntimeException("Image (" + imageName + ") not found!");
	}
    
    private ImageIcon errorIcon;
    private ImageIcon successfulIcon;
    private ImageIcon warningIcon;

	@Override
	public void complete(
			List<com.callazo.green.common.foundation.BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles,
			List<com.callazo.green.common.foundation.BatchFileProcessor.ProccessedFileInfo> notProcessedFiles,
			List<com.callazo.green.common.foundation.BatchFileProcessor.ProccessedFileInfo> errors) {
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(100);
				progressBar.setString("Complete!");
				// Re-enables closing with the window button, which starting turned off, and
				// disposes the dialog on close.
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				allRadioButton.setEnabled(true);
				successesRadioButton.setEnabled(true);
				failuresRadioButton.setEnabled(true);
				notProcessedButton.setEnabled(true);
				closeButton.setEnabled(true);
			}
		});
	}

	@Override
	public void fileCount(final int fileCount) {
		
		// Reserves capacity in whichever model is currently shown; during processing that is the
		// master model, since starting reset it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((DefaultListModel)progressList.getModel()).ensureCapacity(fileCount);
			}
		});
		
	}

	@Override
	public void processingFileComplete(final File processedFile,
			final String optionalInfo, 
			final BatchFileProcessor.Result result) {
		
		// Adds to whichever model is shown; during a run that is the master model, since starting
		// switched back to it and the filter buttons stay disabled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((DefaultListModel)progressList.getModel()).addElement(new ProgressListEntry(processedFile, optionalInfo, result));
			}
		});
		
	}

	@Override
	public void reportProgress(final File currentlyProcessingFile,
			final int percentageCompleteInt) {
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Out-of-range values are clamped by the bar's default range model to 0 through
				// 100.
				progressBar.setValue(percentageCompleteInt);
			}
		});
	}

	@Override
	public void starting() {
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Clear out Lists.
				allProgressListModel.clear();
				
				// reset back to "All" radio button list view
				progressList.setModel(allProgressListModel);
				
				// Selecting a radio button in code fires no action event, so the master model is
				// set explicitly just above instead of through the filter listener; a filtered
				// model left from the last run would otherwise get the new entries.
				allRadioButton.setSelected(true);
				
				progressBar.setString("Processing...");
				progressBar.setValue(0);
				
				// set the default close operation to do nothing
				setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				
				//disable radio buttons
				allRadioButton.setEnabled(false);
				// The filters stay off during the run because a filtered snapshot would not
				// receive new entries.
				successesRadioButton.setEnabled(false);
				failuresRadioButton.setEnabled(false);
				notProcessedButton.setEnabled(false);
				
				//disable close button
				closeButton.setEnabled(false);
				
				// center this dialog over the parent that created this progress dialog
				setLocationRelativeTo(getParent());
				
				// display this progress dialog
				setVisible(true);
			}
		});
	}

}
