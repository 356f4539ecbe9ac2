/*
 * Lets a user choose an equipment file and comparison options, then compares an Eikon compile of
 * its source with a LogicBuilder compile and shows the outcome. The path runs from promptForFile
 * to promptForOptions, which loads and saves the options in user Preferences, and then to
 * startComparison, which runs AutomatedEquipmentComparator in a SwingWorker behind a progress
 * dialog. The comparator reports progress and failures through Interaction. Its
 * displayedErrorMessageAlready flag tells displayResults to stay silent once an error has been
 * shown. Otherwise displayResults either reports success or builds a CompareCompileFrame in a
 * second worker, passing this action as its CompareCompileFrame.CompareAgain callback.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.test.compilecomparison.AutomatedEquipmentComparator;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonOptions;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonResults;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandler;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandlerConstants;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.CompareCompileFrame;
import com.callazo.logicbuilder.userinterface.debug.DOMComparatorPaneInteraction;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.CompareCompileOptionPanel;
import com.callazo.logicbuilder.userinterface.graphical.ErrorDialog;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CompareEikonAndLogicBuilderCompileAction extends InternationalizedAbstractAction implements CompareCompileFrame.CompareAgain {
	/**
	 * Collaborators received by the constructor; most are only forwarded to the comparator, the
	 * error dialog or the results frame.
	 */
	private BlockingParent blockingParent;
	private Foundation foundation;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private LanguageInfo languageInfo;
	private LogicBlockCanvas logicBlockCanvas;
	private ErrorCorrectionInteraction errorCorrectionInteraction;
	private ImportChoicesInteraction importChoicesInteraction;
	private FileChooserAssistant fileChooserAssistant;
	private ControlProgramLord controlProgramLord;
	private LanguageLocaleCorrelator languageLocaleCorrelator;
	private FrameParentHTMLViewer mainFrameParentHTMLViewer;
	/**
	 * Created on the first prompt and then reused, so within a session the chooser keeps the last
	 * directory it was in; the preference below only seeds it once.
	 */
	private JFileChooser chooser;

	/**
	 * Preference keys read by getLastOptions and written by saveOptions and promptForFile;
	 * renaming one loses the value users already stored under it.
	 */
	private final static String DIRECTORY_PREFS = "equipment-comparison-directory";
	private final static String IS_METRIC = "equipment-comparison-is-metric";
	private final static String COMPILE_TYPE = "equipment-comparison-compile-type";
	private final static String COMPILE_VERSION = "equipment-comparison-compile-version";
	private final static String FORMAT_TYPE = "format-type-at-startup";
	private final static String COMPARE_EXECUTION_ORDER = "compare-execution-order";
	private final static String COMPARE_MICROBLOCK_TEXT = "compare-microblock-text";
	private final static String DIFFERENCE_HANDLER = "difference-handler";

	public CompareEikonAndLogicBuilderCompileAction(BlockingParent parent, Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord, ActionLord actionLord, LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction, FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator, FrameParentHTMLViewer mainFrameParentHTMLViewer) {
		super(languageInfo, "compare-to-eikon-compile");
		this.blockingParent = parent;
		this.foundation = foundation;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.actionLord = actionLord;
		this.languageInfo = languageInfo;
		this.logicBlockCanvas = logicBlockCanvas;
		this.errorCorrectionInteraction = errorCorrectionInteraction;
		this.importChoicesInteraction = importChoicesInteraction;
		this.fileChooserAssistant = fileChooserAssistant;
		this.controlProgramLord = controlProgramLord;
		this.languageLocaleCorrelator = languageLocaleCorrelator;
		this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
	}

	private ActionLord actionLord;
	/**
	 * Menu or button entry point; runs the whole interactive sequence of file prompt, option
	 * prompt and background comparison.
	 */
	public void actionPerformed(ActionEvent evt) {
		performComparison();
	}

	/**
	 * Stops quietly when the file prompt is cancelled, because promptForFile then returns null.
	 */
	public void performComparison() {
		FileAndFormat fileAndFormat = promptForFile();
		if (fileAndFormat != null) {
			performComparison(fileAndFormat.file);
		}
	}

	/**
	 * Each call shows the option dialog, so a rerun can change options; a null file or a cancelled
	 * dialog ends the call with nothing started.
	 */
	public void performComparison(File controlEquipment) {
		if (controlEquipment == null) {
			return;
		}
		EquipmentComparisonOptions options = promptForOptions();

		if (options == null) {
			return;
		}
		startComparison(controlEquipment, options);
	}

	public void performComparison(File experimentalEquipment, File controlEquipment) {
		// Delegates to the single-file overload with the control file, so the option dialog is
		// shown before the comparison starts again.
		performComparison(controlEquipment);
	}

	public FileAndFormat promptForFile() {
		// Uses the user Preferences node for this class's package, the same node the option
		// methods use.
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		if (chooser == null) {
			chooser = new JFileChooser();
			// Falls back to the JVM working directory when no directory has been saved yet.
			String lastDirectory = prefs.get(DIRECTORY_PREFS, System.getProperty("user.dir"));
			chooser.setCurrentDirectory(new File(lastDirectory));
		}
		// The offered file filters are the XeikonSerializer's save filters, so the prompt lists
		// the formats that serializer writes.
		XeikonSerializer serializer = foundation.getFormatLord().getSerializer(XeikonSerializer.class);
		FileAndFormat fileAndFormat = SerializationUtilities.promptForInFile(blockingParent, chooser, serializer.getSaveFileFilters(), languageInfo);
		if (fileAndFormat == null) {
			return null;
		}
		// Saves the parent directory only after a file was chosen, so a cancelled prompt leaves
		// the stored directory as it was.
		prefs.put(DIRECTORY_PREFS, fileAndFormat.file.getParent());
		return fileAndFormat;
	}


	public void startComparison(File file, EquipmentComparisonOptions options) {
		if (file == null) {
			return;
		}
		// The worker's constructor already opens the progress dialog, before start is called.
		ComparisonSwingWorker worker = new ComparisonSwingWorker(file, options);
		worker.start();
	}

	/**
	 * Runs one comparison: construct does the work and records either results or an exception in
	 * fields, and finished reads those fields to pick the message, so finished depends on running
	 * after construct.
	 */
	private class ComparisonSwingWorker extends SwingWorker {
	    private Interaction interaction;
	    private ProgressDialog mainProgressDialog;
	    private File file;
	    private EquipmentComparisonOptions options;
		private EquipmentComparisonResults equipmentComparisonResults;
	    private Exception exception;


	    public ComparisonSwingWorker(File file, EquipmentComparisonOptions options) {
	        this.file = file;
	        this.options = options;
	        mainProgressDialog = new ProgressDialog(blockingParent, languageInfo);
	        // One Interaction is shared by the comparator and finished, which hands it to
	        // displayResults to check whether an error was already shown.
	        interaction = new CompareEikonAndLogicBuilderCompileAction.Interaction(mainProgressDialog);
	        mainProgressDialog.setTitle("Equipment Comparison");
	        mainProgressDialog.show();
	    }

	    public Object construct() {
	        try {
	            AutomatedEquipmentComparator automatedEquipmentComparator = new
						AutomatedEquipmentComparator(foundation, interaction, languageInfo, languageLocaleCorrelator);
				equipmentComparisonResults =
						automatedEquipmentComparator.startCompilationAndComparison(file, options);
	        } catch (Exception ex) {
	            exception = ex;
	            ex.printStackTrace();
	        }
	        return null;
	    }

	    public void finished() {
	        mainProgressDialog.close();
	        // A caught exception wins over any results and shows only a generic message; the stack
	        // trace goes to standard error.
	        if (exception != null) {
		        JOptionPane.showMessageDialog(blockingParent.getWindow(), "Unexpected exception occured");
	        } else if (equipmentComparisonResults == null) {
	            return;
	        } else {
		        displayResults(file, options, interaction, equipmentComparisonResults);
	        }
	    }

	}

	private EquipmentComparisonOptions promptForOptions() {

		// The panel starts from the last saved options, so the dialog shows what the user chose
		// before.
		CompareCompileOptionPanel compareCompileOptionPanel =
				new CompareCompileOptionPanel(languageInfo, getLastOptions(), true);

		compareCompileOptionPanel.getMainPanel().setPreferredSize(new Dimension(300, 250));
		int result = JOptionPane.showOptionDialog(
				blockingParent.getWindow(),
				compareCompileOptionPanel.getMainPanel(),
				"Compare Compile Options",
				 JOptionPane.OK_CANCEL_OPTION,
				 JOptionPane.PLAIN_MESSAGE,
				 null, null, null);

		// Cancel, or closing the dialog (CLOSED_OPTION), returns null and leaves the saved
		// preferences unchanged.
		if (result != JOptionPane.OK_OPTION) {
			return null;
		}
		EquipmentComparisonOptions options = compareCompileOptionPanel.getOptions();
		// Options are saved as soon as OK is pressed, before the comparison runs, so they persist
		// even if it fails.
		saveOptions(options);
		return options;
	}



	/**
	 * Rebuilds the options from preferences, with defaults when a key is missing: not metric,
	 * NORMAL classification, both compare flags on, the current compile version,
	 * NO_DIFFERENCES_ALLOWED and the LogicBuilderEquipment format.
	 */
	private EquipmentComparisonOptions getLastOptions() {
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		boolean isMetric = prefs.getBoolean(IS_METRIC, false);
		String equipmentClassificationText = prefs.get(COMPILE_TYPE,
				EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL.getValueAsString());
		// The stored classification text goes through getEquipmentClassification, so any text it
		// does not recognise becomes NORMAL.
		EquipmentClassification equipmentClassification = getEquipmentClassification(equipmentClassificationText);
		boolean compareExecutionOrder = prefs.getBoolean(COMPARE_EXECUTION_ORDER, true);
		boolean compareMicroblockText = prefs.getBoolean(COMPARE_MICROBLOCK_TEXT, true);
		String version = prefs.get(COMPILE_VERSION, LogicBuilderVersion.CURRENT_COMPILE_VERSION.toString());
		CompileVersion compileVersion = CompileVersion.get(version);
		String differenceHandlerToString = prefs.get(DIFFERENCE_HANDLER,
				ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED.toString());
		ComparisonDifferenceHandler comparisonDifferenceHandler =
				ComparisonDifferenceHandlerConstants.get(differenceHandlerToString);
		String type = prefs.get(FORMAT_TYPE,
				EquipmentComparisonOptions.FormatType.LogicBuilderEquipment.toString());
		EquipmentComparisonOptions.FormatType formatType = EquipmentComparisonOptions.FormatType.get(type);
		EquipmentComparisonOptions options = new EquipmentComparisonOptions(equipmentClassification, isMetric,
				compileVersion, comparisonDifferenceHandler, formatType);
		options.setCompareExecutionOrder(compareExecutionOrder);
		options.setCompareMicroblockText(compareMicroblockText);
		return options;
	}


	/**
	 * Writes the same keys getLastOptions reads, each as the string form the matching get method
	 * parses back; a field added to one method needs the same key in the other.
	 */
	private void saveOptions(EquipmentComparisonOptions options) {
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		prefs.putBoolean(IS_METRIC, options.isMetric());
		prefs.put(COMPILE_TYPE, options.getEquipmentClassification().getValueAsString());
		prefs.put(COMPILE_VERSION, options.getCompileVersion().toString());
		prefs.putBoolean(COMPARE_EXECUTION_ORDER, options.compareExecutionOrder());
		prefs.putBoolean(COMPARE_MICROBLOCK_TEXT, options.compareMicroblockText());
		prefs.put(DIFFERENCE_HANDLER, options.getComparisonDifferenceHandler().toString());
		prefs.put(FORMAT_TYPE, options.getFormatType().toString());
	}

	/**
	 * Turns comparator callbacks into progress text or message dialogs; each path that shows an
	 * error sets displayedErrorMessageAlready so the results are not shown afterwards.
	 */
	private class Interaction implements AutomatedEquipmentComparator.AutomatedEquipmentComparatorInteraction {
		/**
		 * Stays false while only progress is reported, which lets displayResults continue
		 * normally.
		 */
		private boolean displayedErrorMessageAlready = false;
	    private ProgressDialog mainProgressDialog;

	    public Interaction(ProgressDialog progressDialog) {
	        this.mainProgressDialog = progressDialog;
	    }

		public void reportImportingEikonFile(File eikonEIWFile) {
	        mainProgressDialog.setDescription("Importing Eikon File " + eikonEIWFile.getName());
	    }

	    public void reportCompilingLogicBuilderFile() {
	        mainProgressDialog.setDescription("Compiling in LogicBuilder");
	    }

	    public void reportNotEikonCompiledEquipment(File equipmentFile) {
	        String message = "The .equipment file was created by LogicBuilder. You must manually compile the source file in Eikon before you can run this comparison.";
	        JOptionPane.showMessageDialog(blockingParent.getWindow(), message);
			displayedErrorMessageAlready = true;
	    }

	    public void reportFailedToLocateCompiledEikonFile(File eikonEquipmentFile) {
		    JOptionPane.showMessageDialog(blockingParent.getWindow(), "Could not find the pre-compiled file " + eikonEquipmentFile.getName() + ". You must manually compile the source file in Eikon before you can run this comparison.");
			displayedErrorMessageAlready = true;
	    }

	    public void reportFailedToCompileInLogicBuilder(ErrorList errors) {
	        StringBuffer buffer = new StringBuffer("Failed to compile to a LogicBuilder .equipment file.\n");
			// The flag is set before the message is built; a null error list still shows the
			// heading line alone.
			displayedErrorMessageAlready = true;
	        if (errors != null) {
		        Iterator iterator = errors.iterator();
		        while (iterator.hasNext()) {
			        ErrorHolder errorHolder = (ErrorHolder) iterator.next();
			        buffer.append(errorHolder.toDebugString(languageInfo));
			        buffer.append('\n');
		        }
	        }
	        JOptionPane.showMessageDialog(blockingParent.getWindow(), buffer.toString());
	    }

	    public void reportFailedToOpenEikonFile(File eikonFile, ErrorList errorHolders) {
	        StringBuffer buffer = new StringBuffer("Failed to open source file '" + eikonFile.getName() + "'\n");
	        Iterator iterator = errorHolders.iterator();
	        while (iterator.hasNext()) {
		        ErrorHolder errorHolder = (ErrorHolder) iterator.next();
		        buffer.append(errorHolder.toDebugString(languageInfo));
		        buffer.append('\n');
	        }
	        JOptionPane.showMessageDialog(blockingParent.getWindow(), buffer.toString());
			displayedErrorMessageAlready = true;
		}

	    public void reportStartingComparisonForEikonFile(File eikonFile) {
	        mainProgressDialog.setDescription("Comparing Eikon's compile to LogicBuilder's");
	    }

	    public void reportSourceXMLFileError(String message, Exception ex, File file) {
		    JOptionPane.showMessageDialog(blockingParent.getWindow(), message);
		    displayedErrorMessageAlready = true;
	    }

	    /**
	     * The choices map by index: 0 stop, 1 stop and show errors, 2 continue; closing the dialog
	     * returns -1, which also stops.
	     */
	    public boolean reportErrorExistDoYouWantToContinue(ErrorList errors) {
		    String message = "The Eikon file was read in with errors. What would you like to do?";
		    String[] options = {"Stop comparison", "Stop comparison and show errors", "Continue comparison"};
		    int result = JOptionPane.showOptionDialog(blockingParent.getWindow(),
		        message, "Errors Exist", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
		        null, options, options[0]);
		    // Only "Continue comparison" returns true; every other answer returns false so the
		    // comparator stops.
		    if (result == 2) { // continue comparison
			    return true;
		    } else {
			    // The flag is set only when the error dialog is opened; stopping without showing
			    // errors leaves it false.
			    if (result == 1) { // show errors
				    ErrorDialog errorDialog = new ErrorDialog(blockingParent.getWindow(), null,
						controlProgramViewInfoLord.getCurrentLogicBlock(), languageInfo, errors,
						mainFrameParentHTMLViewer);
				    errorDialog.show();
					displayedErrorMessageAlready = true;
			    }
		    }
		    return false;
	    }
    }

	/**
	 * Only called from finished with non-null results; checks run in order: an earlier error
	 * message, a fatal error, then whether the differences are acceptable.
	 */
	private void displayResults(final File file, final EquipmentComparisonOptions options, Interaction interaction,
								final EquipmentComparisonResults equipmentComparisonResults) {
		if (interaction.displayedErrorMessageAlready) {
			return;
		}
		if (equipmentComparisonResults.getFatalErrorMessage() != null) {
			JOptionPane.showMessageDialog(blockingParent.getWindow(),
					equipmentComparisonResults.getFatalErrorMessage(), "Fatal Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Enters the success dialog when there are no differences or the worst level is not
		// unacceptable; unacceptable differences skip it and go straight to building the results
		// view.
		if (equipmentComparisonResults.getDifferenceCount() == 0 ||
					!equipmentComparisonResults.getMostSevereDifferenceLevel().isUnacceptable()) {
			String message;
			// The message depends only on the severity level: an acceptable level gives the
			// "acceptable differences" text, otherwise the "identical" text.
			if (!equipmentComparisonResults.getMostSevereDifferenceLevel().isUnacceptable()) {
				message = "The equipment files have acceptable differences. They are equivalent.";
			} else {
				message = "The equipment files are identical.";
			}
			final Object[] optionsArray = {"Done", "Show Comparison"};
			int selectedOption = JOptionPane.showOptionDialog(blockingParent.getWindow(), message,
					"Comparison Successful", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE, null, optionsArray, optionsArray[0]);
			// "Done" is index 0, which equals OK_OPTION, and returns here; "Show Comparison" (1)
			// or closing the dialog (-1) falls through to open the full comparison.
			if (selectedOption == JOptionPane.OK_OPTION) {
				return;
			}
		}

		// A second progress dialog covers the time spent building the comparison frame; the
		// worker's finished closes it.
		final ProgressDialog shorterProgressDialog = new ProgressDialog(blockingParent, languageInfo);
		shorterProgressDialog.setTitle("Comparison Complete");
		shorterProgressDialog.setDescription("Differences found. Building results...");
		shorterProgressDialog.show();
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				DOMComparatorPaneInteraction domInteraction = new DOMComparatorPaneInteraction(foundation,
						controlProgramViewInfoLord, languageInfo, blockingParent, file, null,
						logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction,
						fileChooserAssistant, controlProgramLord, languageLocaleCorrelator);
				// Passes this action as the frame's CompareAgain callback, so the frame can reach
				// this action's comparison methods.
				CompareCompileFrame dialog = new CompareCompileFrame(languageInfo, CompareEikonAndLogicBuilderCompileAction.this,
						"equipment-comparison", domInteraction);
				// The second file argument is null, and the two sides are labelled Eikon and
				// LogicBuilder.
				dialog.show(blockingParent, "Equipment Comparison Results - " + file.getName(), file, null,
						"Eikon", "LogicBuilder", options, equipmentComparisonResults);
				return null;
			}

			public void finished() {
				shorterProgressDialog.close();
			}
		};
		worker.start();
	}

	/**
	 * Matches the text against the ZN and UNI values using equals; any other string, including an
	 * empty one, gives NORMAL.
	 */
	public static EquipmentClassification getEquipmentClassification(String equipmentClassification) {
		EquipmentClassification classification;
		if (equipmentClassification.equals(
				EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN.getValue())) {
			classification = EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN;
		} else if (equipmentClassification.equals(
				EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI.getValue())) {
			classification = EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI;
		} else {
			classification = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
		}
		return classification;
	}
}
