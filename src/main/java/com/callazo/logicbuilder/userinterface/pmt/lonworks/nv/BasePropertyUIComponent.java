/*
 * Base for displayed-field components edited through a combo box whose entries are built from a
 * filterable list of BACnet property editors. The protected populateList takes a Populator that
 * fills the combo box and returns the strings offered for auto-completion. Around that call it
 * takes the current filter off the editors list, clears the box and detaches the action listener,
 * then reinstalls auto-complete support and restores the listener and filter. The selected text is
 * read from the decorator displayed field, not from the combo box.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.components.BetterSizedComboBox;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.foundation.MultipleFilterList;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public abstract class BasePropertyUIComponent extends AbstractDisplayedFieldUIComponent
    implements ChoiceUIComponent {
    protected BetterSizedComboBox comboBox;
    protected ActionListener actionListener;
    protected AutoCompleteSupport<String> support;
    protected FilterableList.Filter<BACnetDisplayedFieldUIEditor> filter;
    /**
     * Stored and returned only through its accessors here; this class never sets it on its own.
     */
    protected String previousValue;

    public BasePropertyUIComponent(LanguageInfo applicationLanguageInfo,
                          FrameParentHTMLViewer frameParentHTMLViewer,
                          ExternalPopupAssistant externalPopupAssistant) {
        super(applicationLanguageInfo, frameParentHTMLViewer,
                externalPopupAssistant);
        // The displayed field is replaced by a decorator field before setupUI runs;
        // getSelectedChoiceText reads this field.
        this.displayedField = new DecoratorDisplayedField(applicationLanguageInfo);
        setDisplayedField(displayedField);
        comboBox = new BetterSizedComboBox();
        // setupUI can be overridden and is called from this constructor, so an override runs
        // before the subclass's own field initializers.
        this.setupUI();
    }

    @Override
    protected void setupUI()
    {
        // With no filter, populateList skips removing and re-adding a filter until a subclass
        // assigns one.
        filter = null;
    }

    public abstract void populateList();

    protected void populateList(MultipleFilterList<BACnetDisplayedFieldUIEditor> editors, Populator populator) {
        // The filter is taken off while the populator reads the editors and is put back at the end
        // of this method.
        if(filter != null)
            editors.removeFilter(filter);

        // The previous auto-complete support, null only before the first population, is removed
        // before a new one is installed over the new values.
        if (support != null)
            support.uninstall();

         // The listener is detached while items are cleared and refilled so it does not react to
         // those changes; if actionListener is still null, both remove and add do nothing.
         comboBox.removeActionListener(actionListener);
        comboBox.removeAllItems();
        List<String> comboValues = populator.populate(editors, comboBox);

        setUpAutoCompleteSupport(comboValues);
        comboBox.updatePopupSize();
        comboBox.addActionListener(actionListener);
        // Typing is allowed only when more than one editor is listed, counted with the filter
        // removed; with zero or one editor the box is a plain dropdown.
        comboBox.setEditable(editors.size() > 1);

        if(filter != null)
            editors.addFilter(filter);
    }

    /**
     * Fills the given combo box from the editors and returns the strings that auto-completion will
     * match against.
     */
    public interface Populator {
        public List<String> populate(MultipleFilterList<BACnetDisplayedFieldUIEditor> editors, JComboBox comboBox);
    }

    protected void setUpAutoCompleteSupport(List<String> comboValues) {
        // Auto-complete matches typed text anywhere inside a value, leaves the case as typed,
        // selects the text on focus, and in strict mode accepts only values from this list.
        EventList<String> eventList = GlazedLists.eventList(comboValues);
        support = AutoCompleteSupport.install(comboBox, eventList);
        support.setCorrectsCase(false);
        support.setSelectsTextOnFocusGain(true);
        support.setFilterMode(TextMatcherEditor.CONTAINS);
        support.setStrict(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectedChoiceText()
    {
        // Returns the field's stored value, so text typed into the box is not reported here until
        // it reaches the displayed field.
        return displayedField.getValue();
    }


    public String getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(String previousValue) {
        this.previousValue = previousValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finished()
    {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus()
    {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent()
    {
        return comboBox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getActualUIObject()
    {
        return comboBox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void highlight(boolean isHighlighted, Color highlightColor)
    {
        //nothing to do
    }

}
