/*
 * Runs the simulator window: a JFrame with a menu, a toolbar, a status bar and a split pane
 * holding the logic canvas and a property editor that is either docked on the right or floating in
 * a dialog. The constructor wires the simulation editor, actions, interpreter and lords together,
 * but shows nothing. Initialize loads a program and builds the layout once, and show then blocks
 * the parent window and makes the frame visible. Closing ends the simulation, detaches the
 * listeners, saves the size, divider width and dock state, unblocks the parent and disposes the
 * frame.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.simulator.SimulationPainter;
import com.callazo.logicbuilder.foundation.simulator.SimulationSelectionListener;
import com.callazo.logicbuilder.foundation.validation.ValidationObservable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditor;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorDialog;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanelAndPreview;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Building of the user interface for the simulator is performed by this class.
 */
public class SimulatorUI extends BasicSynchronizationGroup implements 
		EditorInteraction, SimulationSelectionListener, InternationalizationObserver, 
		SimulationEditor.SimulationInteraction, DateTimeChangedObserver, 
		UseDialogEditingInteraction, BlockingParent, ActiveControlProgramObserver
{
	/**
	 * The identifier used for the preferences associated with this UI.
	 */
	public static final String PREFS_ID = "simulator-window";  

	/**
	 * Preferences key for the width of the properties side, measured from the frame's right edge
	 * rather than as a divider location.
	 */
	private static final String DIVIDER_WIDTH = "simulator-divider-width";
	
	private ControlProgramUI controlProgramUI;

	private InternationalizationLord internationalizationLord;

	private ServiceDirector serviceDirector;

	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	
	private JFrame frame;
	/**
	 * Glass pane on the frame; block(boolean) toggles it so that a dialog can freeze input to this
	 * window.
	 */
	private BlockingGlassPane blockingGlassPane = new BlockingGlassPane(true);
	
	private SimulatorUIEditorInterpreter simulatorUIEditorInterpreter;
	
	private SerializeErrorInteraction errorInteraction;

	private SimulatorMenuLord menuLord;
	private SimulatorToolbarLord toolbarLord;
	private SimulatorStatusBarLord statusBarLord;
	
	/**
	 * Guards setupUI so the layout is built only once, even if initialize succeeds more than once.
	 */
	private boolean hasSetupUI = false;
	
	private SimulationEditor simulationEditor;
	
	/**
	 * Set only at the end of a successful initialize, and show does nothing while it is false.
	 */
	private boolean wasSuccessfullyInitialized;

	private EditorInteraction editorInteraction;

	/**
	 * True while the property editor lives in the floating dialog instead of the right side of the
	 * split pane.
	 */
	private boolean usingDialogEditing = false;

	private JSplitPane propertiesSplitter;

	/**
	 * Divider size to restore when docking again; restoreSettings overwrites it with the split
	 * pane's real size before anything sets the size to zero.
	 */
	private int originalDividerSize = 10;

	private BlockingParent blockingParentOfSimulator;

	private ExternalPopupAssistant externalPopupAssistant;

	/**
	 * Width in pixels of the properties side, equal to frame width minus divider location,
	 * remembered while the editor floats so that docking can restore it.
	 */
	private int lastDividerWidth;
	
	/**
	 * The identifier used by the preferences associated with this dialog
	 */
	private static final String PREF_ID_FOR_DIALOG = "simulator-displayed-field-editor-dialog";

	/**
	 * Serves both as the preferences key for the dock state and as the name sent through
	 * notifySelectionChange when that state flips.
	 */
	public static final String TOGGLE_DOCK = "toggle-dock"; 

	/**
	 * Whichever of the dialog or the docked panel currently receives the editors built in
	 * selectionChanged.
	 */
	private PropertyEditor currentPropertyEditor;

	private DisplayedFieldEditorDialog displayedFieldEditorDialog;

	private DisplayedFieldEditorPanelAndPreview displayedFieldEditorPanelAndPreview;

	private SimulatorLogicBuilderCanvasToolTip tooltip;

	/**
	 * This class creates the UI for the simulator window.
	 * 
	 * @param blockingParent A parent to this window that will block user
	 *                       interaction when a dialog in this window is visible.
	 * @param editorInteraction 
	 * @param serviceDirector 
	 * @param choicesFilterLord 
	 * @param mainFrameParentHTMLViewer 
	 * @param applicationIconUtility 
	 */
	public SimulatorUI(BlockingParent						blockingParent, 
					   EditorInteraction					editorInteraction,
	                   InternationalizationLord				internationalizationLord, 
	                   ServiceDirector						serviceDirector, 
	                   ControlProgramLord					controlProgramLord, 
	                   ChoicesFilterLord					choicesFilterLord,
	                   FrameParentHTMLViewer				mainFrameParentHTMLViewer,
	                   FrameParentHTMLViewer				fieldHelpFrameParentHTMLViewer,
	                   ExternalPopupAssistant				externalPopupAssistant,
	                   ValidationObservable					validationObservable,
	                   ApplicationIconUtility				applicationIconUtility  // used for the window (frame) icon
	                   )
	{
		this.editorInteraction = editorInteraction;

		this.internationalizationLord = internationalizationLord;

		this.serviceDirector = serviceDirector;

		this.blockingParentOfSimulator = blockingParent;
		
		this.externalPopupAssistant = externalPopupAssistant;
		
		// The frame is created first because the help viewer, the dialogs and the actions below
		// all take it as their parent.
		frame = new JFrame();

		frame.setGlassPane(blockingGlassPane);
		
		// The parameter is reassigned so the field-help viewer is parented by the simulator frame,
		// and this new viewer is the one later passed to controlProgramUI.initialize.
		fieldHelpFrameParentHTMLViewer = 
				new FrameParentHTMLViewer(frame, fieldHelpFrameParentHTMLViewer.getHtmlViewer());
		
		controlProgramUI = new ControlProgramUI();
		
		frame.setIconImages(applicationIconUtility.getIcons());
		
		// This window is the primary blocking parent for error reports and the simulator's own
		// parent is the alternative; the inner class also closes this window once the base
		// handling has finished.
		this.errorInteraction = 
				new SimulationError(this,  
				                    blockingParentOfSimulator,  
				                    internationalizationLord.getCurrentApplicationLanguageInfo(),
				                    controlProgramLord
				);

		final SimulationService simulationService = 
				serviceDirector.getService(SimulationService.class);

		controlProgramViewInfoLord = new ControlProgramViewInfoLord(); 
		controlProgramViewInfoLord.initialize(serviceDirector,
		                                      null,
		                                      validationObservable
		);

		final SimulationPainter simulationPainter =
				new SimulationPainterLord();
		
		// The editor must exist before the interpreter, the actions and the listeners below, since
		// they take the editor or its selection.
		simulationEditor = simulationService.createSimulationEditor(this, 
																	simulationPainter,
																	errorInteraction,
																	/* simulationInteraction */ this,
																	internationalizationLord,
																	controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation()
		);

		final SimulatorActionLord simulatorActionLord = new SimulatorActionLord();

		SimulatorContextMenu contextMenuLord = 
				new SimulatorContextMenu(simulatorActionLord, internationalizationLord);
		
		/*
		 * Put a reference to our editor into the UI editor interpreter
		 */
		simulatorUIEditorInterpreter = 
				new SimulatorUIEditorInterpreter(internationalizationLord.getCurrentApplicationLanguageInfo(),
				                                 controlProgramUI,
				                                 contextMenuLord
				);

		simulatorUIEditorInterpreter.setEditor(simulationEditor);
		
		simulationEditor.addSelectionListener(this);

		/*
		 * Command actions.
		 */

		simulatorActionLord.initialize(frame,
									   simulationEditor,
									   /* editorInteraction */ this,
									   simulationEditor.getSimulationSelection(),
									   serviceDirector,
									   mainFrameParentHTMLViewer.getHtmlViewer(),
									   simulatorUIEditorInterpreter,
									   controlProgramViewInfoLord,
									   controlProgramUI,
									   internationalizationLord,
									   /* useDialogEditingInteraction */ this,
									   /* dateTimeChangedPublisher */ this,
									   this
		); 

		// Runs after simulatorActionLord.initialize, which the context menu was built from.
		contextMenuLord.initialize();
		
		menuLord  = new SimulatorMenuLord(simulatorActionLord,
		                                  internationalizationLord,
		                                  internationalizationLord.getCurrentApplicationLanguageInfo(),
		                                  controlProgramViewInfoLord,
		                                  controlProgramLord,
		                                  this
		);

		// The toolbar fetches its actions by class in its constructor, so it is created only after
		// the action lord has been initialized.
		toolbarLord  = new SimulatorToolbarLord(simulatorActionLord, internationalizationLord);

		statusBarLord =
				new SimulatorStatusBarLord(simulatorUIEditorInterpreter,
				                           internationalizationLord
				);
		
		controlProgramUI.initialize(internationalizationLord,
		                            controlProgramViewInfoLord,
		                            simulatorUIEditorInterpreter,
		                            serviceDirector.getService(ValueSetService.class),
		                            serviceDirector,
		                            choicesFilterLord,
		                            mainFrameParentHTMLViewer,
		                            fieldHelpFrameParentHTMLViewer, 
		                            externalPopupAssistant
		);

		tooltip = new SimulatorLogicBuilderCanvasToolTip(simulatorUIEditorInterpreter);
		// The same tooltip object is also registered as a simulator listener below and removed
		// again in close.
		controlProgramUI.getLogicBlockCanvas().setTooltip(tooltip);

		// The dialog and the docked panel receive the same editor panel and preview pane. A Swing
		// component has only one parent, so useDialogEditing calls
		// addDisplayedFieldEditorPanelAndPreviewPane on whichever one becomes active.
		displayedFieldEditorDialog = 
				new DisplayedFieldEditorDialog(frame,
				                               internationalizationLord.getCurrentApplicationLanguageInfo(),
				                               controlProgramUI.getDisplayedFieldEditorPanel(),
				                               controlProgramUI.getPreviewPane(),
		                                       PREF_ID_FOR_DIALOG,
		                                       /*allowApply*/ false,
		                                       /*phantom*/ true,
		                                       false
		);
		displayedFieldEditorPanelAndPreview =
				new DisplayedFieldEditorPanelAndPreview(controlProgramUI.getDisplayedFieldEditorPanel(),
				                                        controlProgramUI.getPreviewPane(),
				                                        internationalizationLord.getCurrentApplicationLanguageInfo()
		);
		
		// The docked panel takes the shared panes first, which matches usingDialogEditing starting
		// as false.
		displayedFieldEditorPanelAndPreview.addDisplayedFieldEditorPanelAndPreviewPane();
		
		// From here on, changes to the active program reach controlProgramActivated, which keeps
		// the canvas and the simulation editor on the same logic block.
		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);

		/* 
		 * This puts the properties view into the split pane as a default.
		 * The final UI configuration will be performed by restoreSettings.
		 */
		this.currentPropertyEditor = displayedFieldEditorPanelAndPreview;
		
		/*
		 * Use this to update the status line just before we paint everything.
		 */
		simulationEditor.addSimulatorListener(statusBarLord);
		// Both listeners added here are removed in close, which keeps a closed window from being
		// updated by the editor.
		simulationEditor.addSimulatorListener(tooltip);
		
		/*
		 * Prefer the simulation tab in the displayed field editor panel.
		 */
		controlProgramUI.getDisplayedFieldEditorPanel().setPreferredTabName(internationalizationLord.getCurrentApplicationLanguageInfo().getText("Simulation"));
	}

	/**
	 * Returns false when the simulation editor cannot load the program. In that case the error
	 * interaction is notified, and its override closes this window. On success it makes the
	 * program current, builds the layout once, sets the title, and then makes this program's view
	 * info the current one.
	 */
	public boolean initialize(ControlProgram controlProgram, ValueSetIdentifier valueSetIdentifier)
	{
		// Cleared first so that a failed re-initialization also leaves show disabled.
		wasSuccessfullyInitialized = false;
		
		if ( ! simulationEditor.initialize(controlProgram, 
		                                   internationalizationLord.getCurrentApplicationLanguageInfo(),
		                                   valueSetIdentifier) )
		{
			// SimulationError.notifySerializationComplete also calls close, which ends the
			// simulation and disposes the frame.
			errorInteraction.notifySerializationComplete(controlProgram);
			return false;
		}
		
		controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
		
		setupUI();
		
		// The title is taken from the view info that is current before the next lines replace it.
		setTitle(controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
		
		final ControlProgramViewInfo simulatorControlProgramViewInfo = 
				controlProgramViewInfoLord.getControlProgramViewInfo(controlProgram);
		
		controlProgramViewInfoLord.setCurrentControlProgramViewInfo(simulatorControlProgramViewInfo);
		
		wasSuccessfullyInitialized = true;
		
		return true;
	}
	
	public void show()
	{
		// Showing before a successful initialize is a silent no-op, so the parent window is never
		// blocked for a window that cannot open.
		if ( ! wasSuccessfullyInitialized )
		{
			return;
		}
		
		// Block the parent while the simulator is showing.
		blockingParentOfSimulator.block(true);
		
		frame.setVisible(true);
	}
	
	private void setupUI()
	{
		if ( hasSetupUI )
		{
			return;
		}
		
		hasSetupUI = true;
		
		final JPanel mainPanel = new JPanel(new BorderLayout());
		
		// The default size is the parent's size less 100 pixels on each axis, centred on the
		// parent; for example, a 1200 by 800 parent gives 1100 by 700. The preferences restore
		// that follows may replace both size and position.
		final Dimension parentSize = 	blockingParentOfSimulator.getWindow().getSize();
		final int initialWindowWidth = parentSize.width - 100;
		final int initialWindowHeight = parentSize.height - 100;
		frame.setSize(initialWindowWidth, initialWindowHeight);
		frame.setLocationRelativeTo(blockingParentOfSimulator.getWindow());

		// Restore the position and size of the window from prior executions.
		PreferencesAssistant.restoreSettings(frame, PREFS_ID, this.getClass());
		
		frame.getContentPane().add(mainPanel);

		frame.setJMenuBar(menuLord.getMainMenuBar());
		
		mainPanel.add(toolbarLord.getToolbar(), BorderLayout.NORTH);
		// getCenterComponent computes its divider from frame.getWidth(), so the frame must already
		// be sized by the lines above.
		mainPanel.add(getCenterComponent(), BorderLayout.CENTER);
		
		final JComponent status = statusBarLord.getStatusBarComponent();
		
		mainPanel.add(status, BorderLayout.SOUTH);
		
		// With the default close disabled, the window-closing event only calls close(), which
		// saves the settings and unblocks the parent before disposing the frame.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The dispose inside close() leads to windowClosed, which is where unsaved simulation
		// property changes are offered for keeping.
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
			
			/* (non-Javadoc)
			 * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
			 */
			@Override
			public void windowClosed(WindowEvent e)
			{	
				//Does the user want to keep changes?
				if(simulationEditor.propertiesChanged())
				{
					promptUserToKeepChanges();
				}
						
			}
		});
		
		// Sets the first title in the current language.
		languageInfoChanged(internationalizationLord.getCurrentApplicationLanguageInfo());

		// Must run after getCenterComponent, because it reads and moves the propertiesSplitter
		// created there.
		restoreSettings();		
	}
	
	/**
	 * Builds the title from the simulator-title text S and the program title T: "S" with no
	 * program, "S - T" for an unmodified program, and "S - T *" once the program is modified.
	 */
	private void setTitle(ControlProgramViewInfo controlProgramViewInfo)
	{
		if ( (null == controlProgramViewInfo) || (null == controlProgramViewInfo.getControlProgram())
			 )
		{
			frame.setTitle(internationalizationLord.getCurrentApplicationLanguageInfo().getText("simulator-title"));
		}
		else
		{
			final ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
			if ( controlProgram.isModified() )
			{
				frame.setTitle(internationalizationLord.getCurrentApplicationLanguageInfo().getText("simulator-title") + 
				               " - " + controlProgram.getTitle() + " *");
			}
			else
			{
				frame.setTitle(internationalizationLord.getCurrentApplicationLanguageInfo().getText("simulator-title") + 
				               " - " + controlProgram.getTitle());
			}
		}
	}
	
	/**
	 * Ending the simulation and detaching the listeners always happen. Saving the preferences,
	 * repainting the main editor and unblocking the parent happen only while the frame is visible,
	 * so closing a window that never opened skips them. The frame is disposed in every case.
	 */
	public void close()
	{
		simulatorUIEditorInterpreter.endSimulation();
		simulationEditor.removeSelectionListener(this);
		simulationEditor.removeSimulatorListener(statusBarLord);
		simulationEditor.removeSimulatorListener(tooltip);
		
		if ( frame.isVisible() )
		{
			// Store the position and size of the window.
			PreferencesAssistant.saveSettings(frame, PREFS_ID, this.getClass());
			
			shuttingDown();
			
			// Asks the main editor, not this window, to repaint everything, passing null as the
			// dirty region.
			editorInteraction.needsRepainting(null);
	
			frame.setVisible(false);

			blockingParentOfSimulator.block(false);
		}
			
		frame.dispose();
	}
	
	/**
	 * The dialog is parented by the simulator's parent window because by the time windowClosed
	 * runs, the simulator frame is already hidden.
	 */
	private void promptUserToKeepChanges() {		

		// Changes to a locked control program are discarded without prompting.
		if(controlProgramViewInfoLord.getCurrentControlProgram().isLockedFromUser())
		{
			simulationEditor.blowAwaySimulationChanges(this);
			 
		}
		else
		{
			int operation = 
					JOptionPane.showConfirmDialog(blockingParentOfSimulator.getWindow(),
	   			                                  internationalizationLord.getCurrentApplicationLanguageInfo().getText("save-simulator-values"),
	   			                                  internationalizationLord.getCurrentApplicationLanguageInfo().getText("save-simulator-values-title"),
	   			                                  JOptionPane.YES_NO_OPTION);
			// Only an explicit No discards the changes; Yes, or dismissing the dialog, keeps them.
			if(operation == JOptionPane.NO_OPTION)
			{
				simulationEditor.blowAwaySimulationChanges(this);
			}
		}
	}

	/**
	 * @return the canvas and properties split pane beneath the bread crumb trail
	 */
	private Component getCenterComponent()
	{
		final JPanel panel = new JPanel(new BorderLayout());
		
		propertiesSplitter = new JSplitPane();
		// A resize weight of 1 gives all extra space to the canvas on the left, so the properties
		// side keeps its width as the frame grows.
		propertiesSplitter.setResizeWeight(1);
		
		propertiesSplitter.setLeftComponent(controlProgramUI.getCanvasComponent());
		propertiesSplitter.setRightComponent(displayedFieldEditorPanelAndPreview.getMainPanel());
		
		// The value is a width from the right edge, not a location. For example, a 1100-pixel
		// frame gives 275, and setDividerLocation puts the divider at 825.
		final int splitterLocation = (int)( 0.25 * frame.getWidth() );
		
		setDividerLocation(splitterLocation);
		
		panel.add(controlProgramUI.getBreadCrumbTrailComponent(), BorderLayout.NORTH);
		panel.add(propertiesSplitter, BorderLayout.CENTER);
		
		return panel;
	}
	
	@Override
	public void changeOccurred()
	{
		// Each change reported by the simulation editor advances the status bar's step display.
		statusBarLord.stepComplete();
	}

	@Override
	public void editingStopped(DirtyRegion dirtyRegion)
	{
		controlProgramUI.getLogicBlockCanvas().paint(dirtyRegion);
	}

	@Override
	public void needsRepainting(DirtyRegion dirtyRegion)
	{
		controlProgramUI.repaint();
	}

	/**
	 * Left-button selections always refresh the property editor. Right-button selections refresh
	 * it only while the properties are visible, which means docked, or floating with the dialog
	 * shown. With no microblock selected the editor panel is reset. If the simulation editor
	 * returns no field editor, the current one is left unchanged.
	 */
	@Override
	public void selectionChanged(boolean isRightButton)
	{
		final boolean arePropertiesVisible = ( ! usingDialogEditing ) ||
		                                       displayedFieldEditorDialog.isVisible();
		
		if ( arePropertiesVisible || ( ! isRightButton ) )
		{
			final Microblock selectedMicroblock = simulationEditor.getSelectedMicroblock();
			
			if ( null == selectedMicroblock )
			{
				currentPropertyEditor.resetPanel();
			}
			else
			{
				final LogicList currentLogicList = 
						controlProgramViewInfoLord.getCurrentLogicBlock().getLogicList();

				final DisplayedFieldEditor displayedFieldEditor = 
						simulationEditor.createDisplayedFieldEditor(selectedMicroblock,
						                                            currentLogicList,
						                                            controlProgramViewInfoLord.getCurrentControlProgram(),
						                                            this,
						                                            serviceDirector,
						                                            controlProgramViewInfoLord.getCurrentValueSetIdentifier()
				);
				
				if ( null != displayedFieldEditor )
				{
					currentPropertyEditor.setEditor(displayedFieldEditor, false);
				}
			}
		}
	}
	
	@Override
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		if ( null == frame )
		{
			return;
		}
		
		setTitle(controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
	}

	public boolean stillInitializing()
	{
		// Always reports false.
		return false;
	}

	private class SimulationError extends BasicSerializeErrorInteraction
	{
		public SimulationError(BlockingParent       blockingParent, 
		                       BlockingParent       alternativeBlockingParent, 
		                       LanguageInfo         languageInfo,
		                       ControlProgramLord   controlProgramLord)
		{
			super(blockingParent, 
			      alternativeBlockingParent, 
			      languageInfo, 
			      null,
			      controlProgramLord
			);
		}

		/**
		 * In addition to the other base class functionality, this method also closes
		 * the simulation editor.
		 * 
		 * @param controlProgram
		 */
		@Override
		public void notifySerializationComplete(ControlProgram controlProgram)
		{
			super.notifySerializationComplete(controlProgram);
			// Closes the simulator after the base class has handled completion, which is how a
			// failed initialize tears the window down.
			SimulatorUI.this.close();
		}
	}

	@Override
	public void reportError(String error)
	{
		// The error dialog is modal on the simulator frame and uses the localized error-report
		// title.
		JOptionPane.showMessageDialog(frame, 
		                              error, 
		                              internationalizationLord.getCurrentApplicationLanguageInfo().getText("error-report-title"),
		                              JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void simulationStopped()
	{
	}

	/* (non-Javadoc)
	 * @see com.callazo.logicbuilder.userinterface.graphical.simulator.UseDialogEditingInteraction#useDialogEditing(boolean)
	 */
	@Override
	public void useDialogEditing(boolean useDialogEditing)
	{		
		/*
		 * Bail if this is just a duplicate request.
		 */
		
		if ( usingDialogEditing == useDialogEditing )
		{
			// A repeated request is ignored; restoreSettings relies on this check by inverting the
			// flag first.
			return;
		}
		
		usingDialogEditing = useDialogEditing;

		if(usingDialogEditing)
		{
			/*
			 * From being docked to being floating
			 */
			lastDividerWidth = frame.getSize().width - propertiesSplitter.getDividerLocation();

			displayedFieldEditorDialog.addDisplayedFieldEditorPanelAndPreviewPane();
			
			propertiesSplitter.setRightComponent(null);
			// A divider size of zero hides the divider once the right side is empty.
			propertiesSplitter.setDividerSize(0);
			
			currentPropertyEditor = displayedFieldEditorDialog;
		}
		else
		{
			displayedFieldEditorDialog.close();
			displayedFieldEditorPanelAndPreview.addDisplayedFieldEditorPanelAndPreviewPane();

			propertiesSplitter.setRightComponent(displayedFieldEditorPanelAndPreview.getMainPanel());		

			// Restores the same properties width relative to the current frame width, even if the
			// frame was resized while the editor floated.
			setDividerLocation(lastDividerWidth);
			propertiesSplitter.setDividerSize(originalDividerSize);
			
			currentPropertyEditor = displayedFieldEditorPanelAndPreview;
		}
		
		// Listeners receive true when docked and false when floating.
		notifySelectionChange(TOGGLE_DOCK, ! usingDialogEditing); 
	}

	/* (non-Javadoc)
	 * @see com.callazo.logicbuilder.userinterface.graphical.simulator.UseDialogEditingInteraction#isUsingDialogEditing()
	 */
	@Override
	public boolean isUsingDialogEditing()
	{
		return usingDialogEditing;
	}

	private void restoreSettings()
	{
		final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		
		// Captures the real divider size before useDialogEditing can set it to zero.
		originalDividerSize = propertiesSplitter.getDividerSize();
		
		final int defaultDividerWidth = (int)( 0.25 * frame.getWidth() );
		
		// With no saved value the width defaults to a quarter of the frame; for example, 1100
		// gives 275.
		lastDividerWidth = prefs.getInt(DIVIDER_WIDTH, defaultDividerWidth);
		
		setDividerLocation(lastDividerWidth);
		
		// usingDialogEditing is still false here, so an absent preference means docked.
		final boolean defaultToggleDock = usingDialogEditing;
		
		final boolean restoreToggleDock = prefs.getBoolean(TOGGLE_DOCK, defaultToggleDock);

		// Inverting the flag guarantees that the call below is never treated as a duplicate, so
		// the dock state, divider and current editor are all applied.
		usingDialogEditing = ! restoreToggleDock; // this makes useDialogEditing turn it on

		useDialogEditing(restoreToggleDock);
	}
	
	private void shuttingDown()
	{
		final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		
		final int currentDividerWidth;
		// While floating there is no divider to measure, so the width remembered at undocking is
		// saved instead.
		if ( usingDialogEditing )
		{
			currentDividerWidth = lastDividerWidth;
		}
		else
		{
			currentDividerWidth = frame.getSize().width - propertiesSplitter.getDividerLocation();
		}
			
		prefs.putInt(DIVIDER_WIDTH, currentDividerWidth);
		
		// Saved as true when floating, the same meaning restoreSettings reads back.
		prefs.putBoolean(TOGGLE_DOCK, usingDialogEditing);		
	}
	
	/**
	 * Set the actual position of the divider which will maintain
	 * a width computed by subtracting the given width from the total width.
	 */
	private void setDividerLocation(int width)
	{
		final int parentWidth = frame.getSize().width;
		// For example, a frame 1100 pixels wide and a width of 300 place the divider at 800.
		final int location = parentWidth - width;
		
		propertiesSplitter.setDividerLocation(location);
		propertiesSplitter.repaint();
	}

	@Override
	public Window getWindow()
	{
		return frame;
	}

	@Override
	public Image getIconImage()
	{
		return frame.getIconImage();
	}

	@Override
	public void block(boolean block)
	{
		// Blocks or unblocks input to this frame through its glass pane.
		blockingGlassPane.block(block);
	}

	@Override
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
	{
		controlProgramUI.controlProgramActivated(controlProgramViewInfo);
		// Moves the simulation editor to the logic block that the newly activated view info is
		// showing.
		simulationEditor.setCurrentLogicBlock(controlProgramViewInfo.getCurrentLogicBlock());
	}

	@Override
	public void availableControlProgramsChanged()
	{
	}

	/**
	 * Get the simulation editor for this class.
	 * @return the simulation editor
	 */
	public SimulationEditor getSimulationEditor()
	{
		return simulationEditor;
	}
}
