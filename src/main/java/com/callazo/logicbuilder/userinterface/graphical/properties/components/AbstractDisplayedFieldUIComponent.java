/*
 * Gives every displayed-field editor a shared skeleton. Each one builds its Swing widgets, wraps
 * them in an augmenter that adds side decorations, and shows a right-click menu that is built
 * once. The menu holds cut/copy/paste, augmenter items, a help entry and hooks for an outside
 * assistant. Callers must construct, call initialize, and set a field before asking for the
 * component or opening the popup. Changing editability resets the cached menu.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.CutCopyPastePopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.AugmentationComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.DisplayedFieldUIAugmenter;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.ExternalNameAugmentation;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.WrappingPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.EditableReadOnlyStateAugmentation;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.ReadOnlyStateDefinitionAugmentation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public abstract class AbstractDisplayedFieldUIComponent implements DisplayedFieldUIComponent
{

	/**
	 * Kept in a list, so one listener added twice gets two notifications, and a remove drops only
	 * one copy.
	 */
	protected List<DisplayedFieldUIComponentChangeListener> listeners = new ArrayList<DisplayedFieldUIComponentChangeListener>();
	protected DisplayedField displayedField;
	private JPopupMenu popup;
	private ExternalPopupAssistant externalPopupAssistant;
	private DisplayedFieldUIAugmenter displayedFieldUIAugmenter;
	protected LanguageInfo applicationLanguageInfo;
	private FrameParentHTMLViewer frameParentHTMLViewer;
	private CutCopyPastePopupAssistant cutCopyPastePopupAssistant;
	/**
	 * Starts true. The cached popup and its cut/copy/paste items follow this flag.
	 */
	private boolean editable = true;

	protected AbstractDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
												ExternalPopupAssistant externalPopupAssistant)
	{
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.frameParentHTMLViewer = frameParentHTMLViewer;
		this.externalPopupAssistant = externalPopupAssistant;
	}

	/**
	 * setupUI must run first, because subclasses create the widget that getComponentToAugment
	 * returns there. If that method returns null, no augmenter is made and getComponent cannot be
	 * used.
	 */
	public void initialize()
	{
		setupUI();

		JComponent component = getComponentToAugment();
		if (component != null)
		{
			displayedFieldUIAugmenter = createDisplayedFieldUIAugmenter(component);
		}
	}

	/**
	 * By default there is one left decoration for read-only state and no right decorations.
	 * Subclasses may override this to add others.
	 */
	protected DisplayedFieldUIAugmenter createDisplayedFieldUIAugmenter(JComponent component)
	{
		List<AugmentationComponent> leftAugmentations = Arrays.asList(new AugmentationComponent[]{new EditableReadOnlyStateAugmentation(applicationLanguageInfo, false)});
		return new DisplayedFieldUIAugmenter(component, new WrappingPanel(component), leftAugmentations, new ArrayList<AugmentationComponent>());
	}

	protected abstract void setupUI();

	/**
	 * Subclasses call this first and then load the value into their own widgets. The augmenter
	 * gets the same field so its decorations match.
	 */
	public void setDisplayedField(DisplayedField displayedField)
	{
		this.displayedField = displayedField;
		if (displayedFieldUIAugmenter != null)
		{
			displayedFieldUIAugmenter.setDisplayedField(displayedField);
		}
	}

	public boolean addDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener)
	{
		return listeners.add(listener);
	}

	public boolean removeDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener)
	{
		return listeners.remove(listener);
	}

	public DisplayedField getDisplayedField()
	{
		return displayedField;
	}

	/**
	 * Pushes the current field through setDisplayedField again, so subclass widgets reload its
	 * value, and only then notifies listeners.
	 */
	public void update()
	{
		setDisplayedField(displayedField);
		for (DisplayedFieldUIComponentChangeListener listener : listeners)
		{
			listener.fieldChanged();
		}
	}

	/**
	 * The cut/copy/paste assistant and the external assistant are told before every display, not
	 * only when the menu is first built. This lets them update items for the click point.
	 */
	protected void showPopup(JComponent component, Point point)
	{
		createPopupIfNecessary(component);

		if (popup != null)
		{
			if (cutCopyPastePopupAssistant != null)
			{
				cutCopyPastePopupAssistant.preShowPopup(point);
			}
			if (externalPopupAssistant != null)
			{
				externalPopupAssistant.notifyPopupAboutToBeDisplayed(popup, this, displayedField, component);
			}
			popup.show(component, point.x, point.y);
		}
	}

	/**
	 * The menu is cached until setEditable clears it. Items are added in this order:
	 * cut/copy/paste, augmenter items, then the help entry. The external assistant is told last,
	 * so it sees the full menu. A displayed field must already be set, because its help ID is read
	 * here.
	 */
	private void createPopupIfNecessary(JComponent component)
	{
		if (popup != null)
		{
			return;
		}

		popup = new JPopupMenu();

		CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction interaction = createCutCopyPasteInteraction();
		if (interaction != null)
		{
			cutCopyPastePopupAssistant = new CutCopyPastePopupAssistant(interaction);
			cutCopyPastePopupAssistant.appendToMenu(popup, applicationLanguageInfo, true);
			// A menu built after a read-only switch starts with its editing items disabled.
			cutCopyPastePopupAssistant.setEnabled(editable);
		}

		if (displayedFieldUIAugmenter != null)
		{
			displayedFieldUIAugmenter.appendItemsToPopupMenu(popup);
		}

		String helpID = displayedField.getDisplayedFieldPiece().getHelpID();
		// The help entry appears only when the field has a help ID. showHelp checks the same ID
		// again.
		if (helpID != null)
		{
			popup.add(new InternationalizedMenuItem(new InternationalizedAbstractAction(applicationLanguageInfo, "whats-this")
			{
				public void actionPerformed(ActionEvent e)
				{
					AbstractDisplayedFieldUIComponent.this.showHelp();
				}
			}, applicationLanguageInfo, 1));
		}
		if (externalPopupAssistant != null)
		{
			externalPopupAssistant.notifyPopupCreated(popup, this, displayedField, component);
		}
	}

	/**
	 * Returning null, as here, leaves cut/copy/paste items out of the menu.
	 */
	protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction()
	{
		return null;
	}

	/**
	 * Returning null, as here, means no augmenter is created in initialize.
	 */
	protected JComponent getComponentToAugment()
	{
		return null;
	}

	protected void showHelp()
	{
		String helpID = displayedField.getDisplayedFieldPiece().getHelpID();
		if (helpID == null)
		{
			return;
		}
		frameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
	}

	public JComponent getComponent()
	{
		return displayedFieldUIAugmenter.asComponent();
	}

	/**
	 * Does nothing for components without an augmenter. Otherwise it swaps the editable read-only
	 * decoration for its definition-mode form and adds an external-name decoration on the right.
	 */
	public void setDefinitionMode(SelectionListener selectionListener)
	{
		if (displayedFieldUIAugmenter == null)
		{
			return;
		}
		List<AugmentationComponent> leftAugmentations = Arrays.asList(new AugmentationComponent[]{new ReadOnlyStateDefinitionAugmentation(applicationLanguageInfo, false)});
		List<AugmentationComponent> rightAugmentations = Arrays.asList(new AugmentationComponent[]{new ExternalNameAugmentation()});

		displayedFieldUIAugmenter.setAugmentations(leftAugmentations, rightAugmentations);
	}

	/**
	 * A repeated value returns early. A real change drops the cached menu so the next right-click
	 * rebuilds it in the new state.
	 */
	public void setEditable(boolean editable)
	{
		if (this.editable == editable)
		{
			return;
		}
		this.editable = editable;
		popup = null;
		if (displayedFieldUIAugmenter != null)
		{
			displayedFieldUIAugmenter.setEnabled(editable);
		}
		if (cutCopyPastePopupAssistant != null)
		{
			cutCopyPastePopupAssistant.setEnabled(editable);
		}
	}

	public LanguageInfo getApplicationLanguageInfo()
	{
		return applicationLanguageInfo;
	}

	public DisplayedFieldUIAugmenter getDisplayedFieldUIAugmenter()
	{
		return displayedFieldUIAugmenter;
	}

}
