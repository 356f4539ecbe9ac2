/*
 * Builds a horizontal toolbar that cannot be floated, holding the simulator's run, step,
 * fast-forward and stop buttons in that order, with a separator between each pair. The constructor
 * does all the work through setupUI, and getToolbar only hands out the finished component. Each
 * button is bound to an action that the action lord looks up by class. Each button gets a tooltip
 * in the current language and is registered as an internationalization observer, so it keeps
 * following later language changes.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.FastForwardSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.RunSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StepSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StopSimulatorAction;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * This class manages the construction and maintenence of the toolbar of the
 * simulator. No layout is involved within this class.
 *
 */
public class SimulatorToolbarLord
{
	/**
	 * Shared by all four buttons so that none of them adds a margin around its icon.
	 */
	private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	private JToolBar toolbar;

	private InternationalizationLord internationalizationLord;


	/**
	 * Construct and initialize the tool bar. No layout is defined (or may
	 * be defined) by this method.
	 *
	 * @param actionLord
	 * @param internationalizationLord
	 */
	public SimulatorToolbarLord(SimulatorActionLord actionLord,
	                            InternationalizationLord internationalizationLord)
	{
		// Must be assigned before setupUI runs, because every button reads its language info and
		// registers itself as an observer through this field.
		this.internationalizationLord = internationalizationLord;

		setupUI(actionLord);
	}

	/**
	 * Get the tool bar so it can be added to a UI somewhere.
	 *
	 * @return the simulator tool bar
	 */
	public JToolBar getToolbar()
	{
		return toolbar;
	}

	private void setupUI(SimulatorActionLord actionLord)
	{
		/* Create the tool bar itself. */
		toolbar = new JToolBar(JToolBar.HORIZONTAL);
		// With floating disabled, the user cannot drag the toolbar away from where the caller
		// places it.
		toolbar.setFloatable(false);

		/* Run simulation */
		addToolBarButton(actionLord.getAction(RunSimulatorAction.class),
		                 "simulation-run-tooltip",
		                 internationalizationLord.getCurrentApplicationLanguageInfo());

		/* Single Step */
		toolbar.addSeparator();
		addToolBarButton(actionLord.getAction(StepSimulatorAction.class),
		                 "simulation-step-tooltip",
		                 internationalizationLord.getCurrentApplicationLanguageInfo());

		toolbar.addSeparator();
		addFastForwardButton(actionLord,
		                     internationalizationLord.getCurrentApplicationLanguageInfo());

		/* Stop simulation */
		toolbar.addSeparator();
		addToolBarButton(actionLord.getAction(StopSimulatorAction.class),
		                 "simulation-stop-tooltip",
		                 internationalizationLord.getCurrentApplicationLanguageInfo());
	}

	/**
	 * The action is cast to InternationalizedAbstractAction, so passing any other Action type
	 * throws ClassCastException. The tooltip is looked up once by key in the given language, and
	 * the observer registration then keeps the button in step with later language changes.
	 */
	private JButton addToolBarButton(Action action, String toolTipKey, LanguageInfo defaultLanguageInfo)
	{
		final InternationalizedButton button =
				new InternationalizedBuilderButton((InternationalizedAbstractAction)action,
				                                   defaultLanguageInfo,
				                                   2);

		button.setToolTipText(defaultLanguageInfo.getText(toolTipKey));
		toolbar.add(button);

		button.setMargin(EMPTY_INSETS);
		internationalizationLord.addInternationalizationObserver(button, true);

		return button;
	}

	/**
	 * The fast-forward button is built with the action's own nested button class, and its tooltip
	 * text comes from the action itself rather than from a key. That is why it has its own method,
	 * though it is placed and registered like the other buttons.
	 */
	private JButton addFastForwardButton(SimulatorActionLord actionLord, LanguageInfo defaultLanguageInfo)
	{
		final FastForwardSimulatorAction fastForwardSimulatorAction =
				(FastForwardSimulatorAction)actionLord.getAction(FastForwardSimulatorAction.class);
		FastForwardSimulatorAction.FastForwardButton button =
				new FastForwardSimulatorAction.FastForwardButton(fastForwardSimulatorAction, defaultLanguageInfo);

		final String tooltip = fastForwardSimulatorAction.getTooltip(defaultLanguageInfo);
		button.setToolTipText(tooltip);
		toolbar.add(button);

		button.setMargin(EMPTY_INSETS);
		internationalizationLord.addInternationalizationObserver(button, true);

		return button;
	}
}
