/*
 * Debug tab that, when Refresh is pressed, works out the execution order of the active control
 * program's microblocks and the order of their receptacles. It lists both in two tabs and
 * highlights the selected rows in green on the program canvas. Refresh records the current program
 * as the debugged one, and the canvas decorator paints only while the program active in the view
 * is still that same object. Selection changes and tab switches repaint the canvas, which then
 * calls back into paintDecorator. The decorator is attached in aboutToBeDisplayed and detached in
 * aboutToBeClosed, so those two calls are meant to come in pairs.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderEditor;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderService;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class ExecutionOrderPanel displays details about the Logic Builder Execution Order
 */
public class ExecutionOrderPanel implements DebugTab, LogicBlockCanvas.Decorator, ActiveControlProgramObserver {
	private JPanel mainPanel;
	private JTabbedPane tabbedPane;
	/**
	 * Backs the Execution Order tab; refresh fills it with one MicroblockInfoWrapper per
	 * microblock, in execution order.
	 */
	private DefaultListModel executionOrderModel;
	private JList executionOrderList;
	/**
	 * Backs the O-Space Indices tab; refresh fills it with one OSpaceReceptacleInfoWrapper per
	 * receptacle, in the calculator's order.
	 */
	private DefaultListModel ospaceModel;
	private JList ospaceList;

	private BlockingParent blockingParent;
	private LogicBlockCanvas controlProgramCanvas;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private InternationalizationLord internationalizationLord;
	private ControlProgramLord controlProgramLord;
	/**
	 * Pads receptacle positions to at least three integer digits, so position 7 shows as 007 and
	 * position 12 as 012.
	 */
	private NumberFormat indexFormat;
	/**
	 * Program recorded by the last refresh; both lists describe this program only.
	 */
	private ControlProgram debuggedControlProgram;
	/**
	 * Program active in the view, set by refresh and by controlProgramActivated; highlights are
	 * drawn only while it is the same object as debuggedControlProgram.
	 */
	private ControlProgram currentControlProgram;


	public ExecutionOrderPanel(BlockingParent blockingParent, LogicBlockCanvas controlProgramCanvas,
							   ControlProgramViewInfoLord controlProgramViewInfoLord,
							   InternationalizationLord internationalizationLord,
							   ControlProgramLord controlProgramLord) {
		this.blockingParent = blockingParent;
		this.controlProgramCanvas = controlProgramCanvas;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.internationalizationLord = internationalizationLord;
		this.controlProgramLord = controlProgramLord;
		setupUI();
		indexFormat = NumberFormat.getNumberInstance();
		indexFormat.setMinimumIntegerDigits(3);
		// Registering as an observer keeps currentControlProgram in step with the view, so
		// highlights stop when another program becomes active.
		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * Attaching the decorator makes each canvas paint call paintDecorator while this tab is shown.
	 */
	public void aboutToBeDisplayed() {
		controlProgramCanvas.addPostDecorator(this);
	}

	/**
	 * Detaching here stops highlights from being drawn once the tab closes.
	 */
	public void aboutToBeClosed() {
		controlProgramCanvas.removePostDecorator(this);
	}

	public String getName() {
		return "Execution Order";
	}

	private void setupUI() {
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(getButtonPane(), BorderLayout.NORTH);
		mainPanel.add(getTabbedPane(), BorderLayout.CENTER);
	}

	private Component getButtonPane() {
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		// Button actions run on the Swing event thread, so refresh may update the list models
		// directly.
		JButton refreshButton = new JButton(new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		buttonPane.add(refreshButton);
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		return buttonPane;
	}

	private Component getTabbedPane() {
		tabbedPane = new JTabbedPane();
		tabbedPane.add("Execution Order", getExecutionOrderPane());
		tabbedPane.add("O-Space Indices", getOSpacePane());
		// Switching tabs changes whose selection paintDecorator draws, so the canvas is repainted
		// to swap the highlights.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				controlProgramCanvas.repaint();
			}
		});
		return tabbedPane;
	}

	private Component getExecutionOrderPane() {
		executionOrderModel = new DefaultListModel();
		executionOrderList = new JList(executionOrderModel);
		executionOrderList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while a mouse drag is still changing the selection are skipped, so
				// the canvas repaints once for the final selection.
				if (!e.getValueIsAdjusting())
					controlProgramCanvas.repaint();
			}
		});
		return new JScrollPane(executionOrderList);
	}

	private Component getOSpacePane() {
		ospaceModel = new DefaultListModel();
		ospaceList = new JList(ospaceModel);
		ospaceList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					controlProgramCanvas.repaint();
			}
		});
		return new JScrollPane(ospaceList);
	}

	/**
	 * Both lists are cleared first, so when no program is active they stay empty and the repaint
	 * removes any old highlights.
	 */
	private void refresh() {
		executionOrderModel.clear();
		ospaceModel.clear();
		debuggedControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		currentControlProgram = debuggedControlProgram;
		if (debuggedControlProgram == null) {
			controlProgramCanvas.repaint();
			return;
		}
		// The error interaction is built with the blocking parent and the current language so it
		// can report problems found while the order is worked out.
		BasicSerializeErrorInteraction errorInteraction = new BasicSerializeErrorInteraction(blockingParent,
				internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgramLord);

		//Captures the serialize execution order
		DetermineExecutionOrderService determineExecutionOrderService = new DetermineExecutionOrderService();
		List<DetermineExecutionOrderEditor.MicroblockLink> serializeExecutionOrderList =
				determineExecutionOrderService.determineExecutionOrder(debuggedControlProgram.getLogicBlock(),
						errorInteraction, debuggedControlProgram);

		// The calculator is built from the order list before notifySerializationComplete runs; its
		// receptacle list is read only after the execution order list is filled.
		OSpaceCalculator oSpaceCalculator = new OSpaceCalculator(serializeExecutionOrderList);
		errorInteraction.notifySerializationComplete(currentControlProgram);
		populateExecutionOrderList(serializeExecutionOrderList);

		List<Receptacle> receptaclesInExecutionOrder = oSpaceCalculator.getReceptaclesInExecutionOrderForDebugPurposes();
		populateOSpaceList(receptaclesInExecutionOrder);
	}

	/**
	 * Rows keep the service's order, so row n (counting from 0) is the n-th microblock in the
	 * computed order.
	 */
	private void populateExecutionOrderList(List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderList) {
		executionOrderModel.clear();
		for (Iterator<DetermineExecutionOrderEditor.MicroblockLink> i = executionOrderList.iterator(); i.hasNext();) {
			DetermineExecutionOrderEditor.MicroblockLink microblockLink = i.next();
			executionOrderModel.addElement(new MicroblockInfoWrapper(microblockLink));
		}
	}


	/**
	 * Holds the link so paintSelectedExecutionOrderDecorator can highlight its microblock; the
	 * label "referenceName definitionName" is built once, so later renames appear only after the
	 * next refresh.
	 */
	private class MicroblockInfoWrapper {
		private DetermineExecutionOrderEditor.MicroblockLink microblockLink;
		private String toString;

		public MicroblockInfoWrapper(DetermineExecutionOrderEditor.MicroblockLink microblockLink) {
			this.microblockLink = microblockLink;
			toString = microblockLink.getMicroblock().getReferenceName() +
					" " + microblockLink.getMicroblock().getDefinitionName();
		}

		public String toString() {
			return toString;
		}
	}

	/**
	 * The index starts at 0 and rises by one per receptacle, so each row shows its position; the
	 * third receptacle, for example, is labelled "002: Microblock ...".
	 */
	private void populateOSpaceList(List<Receptacle> receptaclesInExecutionOrder) {
		ospaceModel.clear();
		int ospaceIndex = 0;
		for (Iterator<Receptacle> iterator = receptaclesInExecutionOrder.iterator(); iterator.hasNext();) {
			Receptacle unclaimedOSpace = iterator.next();
			ospaceModel.addElement(new OSpaceReceptacleInfoWrapper(ospaceIndex++, unclaimedOSpace));
		}
	}

	/**
	 * Keeps the receptacle for highlighting and caches its label, which joins the padded position,
	 * the owning microblock's reference and definition names, and the receptacle's own index.
	 */
	private class OSpaceReceptacleInfoWrapper {
		private int index;
		private Receptacle receptacle;
		private String toString;

		public OSpaceReceptacleInfoWrapper(int index, Receptacle receptacle) {
			this.index = index;
			this.receptacle = receptacle;
			toString = indexFormat.format(index) +
					": Microblock " + receptacle.getMicroblock().getReferenceName() + " " +
					receptacle.getMicroblock().getDefinitionName() + " receptacle index: " + receptacle.getIndex();

		}

		public String toString() {
			return toString;
		}
	}

	/**
	 * Compares by identity: if another program became active after refresh, nothing is drawn,
	 * because the selected rows refer to the blocks of the debugged program.
	 */
	public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float scaleFactor, DirtyRegion dirtyRegion,
							   LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {

		if (currentControlProgram != debuggedControlProgram)
			return;

		// Index 0 is the Execution Order tab because it was added first; any other index draws the
		// O-Space selection.
		if (tabbedPane.getSelectedIndex() == 0) {
			paintSelectedExecutionOrderDecorator(graphics, scaleFactor, languageInfo, valueSetIdentifier);
		} else {
			paintSelectedOSpaceDecorator(graphics, scaleFactor, languageInfo, valueSetIdentifier);
		}
	}

	/**
	 * Highlights every selected microblock in green; the cast holds because the model only ever
	 * receives MicroblockInfoWrapper instances.
	 */
	private void paintSelectedExecutionOrderDecorator(Graphics2D graphics, float scaleFactor, LanguageInfo languageInfo,
													  ValueSetIdentifier valueSetIdentifier) {
		Object[] selected = executionOrderList.getSelectedValues();
		if (selected == null)
			return;
		for (int i = 0; i < selected.length; i++) {
			MicroblockInfoWrapper microblockInfoWrapper = (MicroblockInfoWrapper) selected[i];
			microblockInfoWrapper.microblockLink.getMicroblock().highlight(graphics, scaleFactor, Color.green, valueSetIdentifier);
		}
	}

	/**
	 * Same as the execution-order case, but highlights the selected receptacles instead of whole
	 * microblocks.
	 */
	private void paintSelectedOSpaceDecorator(Graphics2D graphics, float scaleFactor, LanguageInfo languageInfo,
											  ValueSetIdentifier valueSetIdentifier) {
		Object[] selected = ospaceList.getSelectedValues();
		if (selected == null)
			return;
		for (int i = 0; i < selected.length; i++) {
			OSpaceReceptacleInfoWrapper osReWrapper = (OSpaceReceptacleInfoWrapper) selected[i];
			osReWrapper.receptacle.highlight(graphics, scaleFactor, Color.green, valueSetIdentifier);
		}
	}

	/**
	 * A null view info means no program is active; null never equals a recorded non-null program,
	 * so highlights stop, and they return if the same program object becomes active again.
	 */
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
		if (controlProgramViewInfo == null)
			currentControlProgram = null;
		else
			currentControlProgram = controlProgramViewInfo.getControlProgram();
		controlProgramCanvas.repaint();
	}

	/**
	 * Left empty: changes to the set of available programs do not affect what this panel shows.
	 */
	public void availableControlProgramsChanged() {
	}
}
