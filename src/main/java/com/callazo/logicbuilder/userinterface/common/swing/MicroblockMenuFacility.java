/*
 * Builds a menu with one radio item per visible palette section; each item's action exposes its
 * section as the selection ID, and the palette is passed in as the items' synchronization group.
 * The constructor creates the menu and registers for language changes, but items exist only after
 * initialize() supplies the palette and rebuilds the menu, and initialize() also registers for
 * active-program and palette-section changes. Menu and items are enabled only while a program is
 * active, and any change in the available sections rebuilds the whole menu.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButtonMenuItem;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.PaletteSection;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;

public class MicroblockMenuFacility implements InternationalizationObserver, ActiveControlProgramObserver, LogicBuilderPalette.AvailablePalettesChangedObserver
{
	private InternationalizationLord internationalizationLord;
	private InternationalizedMenu menu;
	/**
	 * Mirrors the radio items currently in the menu, so language changes and enabling can reach
	 * them without scanning the menu's components.
	 */
	private List<InternationalizedRadioButtonMenuItem> menuItems = new ArrayList<InternationalizedRadioButtonMenuItem>();
	private LogicBuilderPalette logicBuilderPalette;

	public MicroblockMenuFacility(InternationalizationLord internationalizationLord)
	{
		this.internationalizationLord = internationalizationLord;
		setupUI();
	}

	public InternationalizedMenu getMenu()
	{
		return menu;
	}

	private void setupUI()
	{
		menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "microblock-menu", "microblock-menu-mnemonic");
		internationalizationLord.addInternationalizationObserver(this, true);
	}

	public void initialize(ControlProgramViewInfoLord controlProgramViewInfoLord, LogicBuilderPalette logicBuilderPalette)
	{
		this.logicBuilderPalette = logicBuilderPalette;
		// The palette must be stored first, because rebuildMenu reads its sections and current
		// section.
		rebuildMenu();
		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
		logicBuilderPalette.addAvailablePalettesChangedObserver(this, true);
	}

	private void rebuildMenu()
	{
		// Unregisters the old items from the palette's synchronization group before they are
		// dropped, so it stops tracking items that are no longer in the menu.
		removeExistingItems(logicBuilderPalette);
		menu.removeAll();
		menuItems.clear();
		LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
		for (Iterator iterator = logicBuilderPalette.visibleSectionIterator(); iterator.hasNext();)
		{
			PaletteSection paletteSection = (PaletteSection) iterator.next();
			GoToSectionAction goToSectionAction = new GoToSectionAction(paletteSection, languageInfo,
					paletteSection.getResourceKey(), null, paletteSection.getMnemonicKey(), null, null);

			// The palette is passed as the synchronization group, the same group
			// removeExistingItems later unregisters from.
			InternationalizedRadioButtonMenuItem menuItem = new InternationalizedRadioButtonMenuItem(
					goToSectionAction, languageInfo, 1, logicBuilderPalette);
			// The item for the palette's current section starts checked, matched by reference.
			if (logicBuilderPalette.getCurrentPaletteSection() == paletteSection)
			{
				menuItem.setSelected(true);
			}
			menu.add(menuItem);
			menuItems.add(menuItem);
		}
	}

	private void removeExistingItems(SynchronizationGroup synchronizationGroup)
	{
		Component[] components = menu.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Component component = components[i];
			// Only the radio items are unregistered; any other component is just removed.
			if (component instanceof InternationalizedRadioButtonMenuItem)
			{
				InternationalizedRadioButtonMenuItem menuItem = (InternationalizedRadioButtonMenuItem)component;
				synchronizationGroup.removeSynchronizedItem(menuItem);
			}
		}
		menu.removeAll();
	}

	/**
	 * The action does nothing when fired; its role is to expose the palette section as its
	 * selection ID.
	 */
	private class GoToSectionAction extends InternationalizedAbstractSynchronizedAction
	{
		private PaletteSection section;

		public GoToSectionAction(PaletteSection section, LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey, String tooltipResourceKey, String acceleratorResourceKey)
		{
			super(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, tooltipResourceKey, acceleratorResourceKey);
			this.section = section;
		}

		public void actionPerformed(ActionEvent e)
		{
			// nothing to do here
		}

		public Object getSelectionID()
		{
			return section;
		}
	}


	/*coverage ignore:start*/
	//
	// InternationalizationObserver
	//
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		// The menu refreshes its own text, and each item gets the new language's font.
		menu.languageInfoChanged(languageInfo);
		for (Iterator iterator = menuItems.iterator(); iterator.hasNext();)
		{
			Object o = iterator.next();
			if (o instanceof JMenuItem)
			{
				JMenuItem menuItem = (JMenuItem)o;
				menuItem.setFont(languageInfo.getFont());
			}
		}
	}
	//
	// End: InternationalizationObserver
	//
	////////////////////////////////////////////////////////////////////////////

	//
	// ActiveControlProgramObserver methods
	//
	public void availableControlProgramsChanged()
	{
		// Nothing in this menu depends on which programs are available.
		;
	}

	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
	{
		// A null view info means no program is active, so the menu and each of its items are
		// disabled.
		setEnabled(controlProgramViewInfo != null);
	}

	private void setEnabled(boolean isEnabled)
	{
		for (Iterator iterator = menuItems.iterator(); iterator.hasNext();)
		{
			JMenuItem menuItem = (JMenuItem)iterator.next();
			menuItem.setEnabled(isEnabled);
		}
		menu.setEnabled(isEnabled);
	}
	//
	// End: ActiveControlProgramObserver
	//
	////////////////////////////////////////////////////////////////////////////

	public void availablePaletteSectionsChanged()
	{   
		// Rebuilt from scratch, which also unregisters the old items from the palette.
		rebuildMenu();
	}
	/*coverage ignore:end*/
}
