/*
 * Keeps a combo box of a view's supported languages in step with the builder's views and passes
 * the user's choice to the language actuator. The callbacks for a view opening, becoming active or
 * having its properties changed all lead to one reload. That reload refills the items, selects the
 * view's active language and sizes the box the first time a Graphics is available. The item
 * listener is detached for the whole reload so refilling does not actuate on each insertion, then
 * reattached before one explicit actuation of whatever ends up selected. A custom renderer shows
 * each language's display name.
 */
package com.callazo.viewbuilder.touchview.userinterface;

import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SetActiveLanguageActuator;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ActiveLanguageComboBox extends JComboBox<SupportedLanguage> implements ViewObserver, ViewPropertiesModifiedObserver
{
    /**
     * Receives the selected language after each user selection and at the end of each reload.
     */
    private SetActiveLanguageActuator actuator;
    /**
     * A single listener instance, so the very same object can be removed and re-added around each
     * reload.
     */
    private final ActiveLanguageChangeListener activateLanguageChangeListener = new ActiveLanguageChangeListener();
    /**
     * Becomes true only after a Graphics was available to measure text; until then every reload of
     * a touch view retries the sizing.
     */
    private boolean isSizeInitialized = false;

    public ActiveLanguageComboBox(LanguageInfo languageInfo, SetActiveLanguageActuator actuator)
    {
        this.actuator = actuator;
        initComboBox(languageInfo);
    }

    private void initComboBox(LanguageInfo languageInfo)
    {
        setToolTipText(languageInfo.getText("touchview.set-current-language.action.tooltip"));
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        setRenderer(new LanguageComboBoxRenderer());
        addItemListener(activateLanguageChangeListener);
    }

    private void setActiveLanguage()
    {
        // The cast holds because only SupportedLanguage items are ever inserted; when the box is
        // empty, as after a reload for a view that is not a TouchViewAdapter, getSelectedItem
        // returns null and that is what the actuator receives.
        SupportedLanguage selectedLanguage = (SupportedLanguage) getSelectedItem();
        actuator.actuate(selectedLanguage);
    }

    /*
     * ViewObserver Interface
     */

    public void activeViewChanged(View view)
    {
        loadLanguagesForView(view);
    }

    public void viewOpened(View view)
    {
        loadLanguagesForView(view);
    }

    public void viewClosed(View view)
    {
        // Do nothing here.
    }

    public void viewSaved(View view)
    {
        // Do nothing here.
    }

    /*
     * ViewPropertiesModifiedObserver Interface
     */

    public void viewPropertiesModified(View view)
    {
        loadLanguagesForView(view);
    }

    /*
     * Support Methods
     */
    private void loadLanguagesForView(View view)
    {
        // Detached first because removeAllItems, insertItemAt and setSelectedItem fire item
        // events, and each SELECTED one would otherwise actuate a language partway through the
        // refill.
        removeItemListener(activateLanguageChangeListener);
        removeAllItems();
        // Any other kind of view leaves the box empty, with its enabled state unchanged.
        if (view instanceof TouchViewAdapter) {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            if (!isSizeInitialized) {
                initializeComponentSize(touchViewAdapter.getTouchView());
            }
            List<SupportedLanguage> supportedLanguages = touchViewAdapter.getSupportedLanguages();
            for(int i=0; i < supportedLanguages.size(); i++)
            {
                insertItemAt(supportedLanguages.get(i), i);
            }
            setSelectedItem(touchViewAdapter.getActiveLanguage());
            // With a single language there is nothing to choose, so the box is disabled; two or
            // more enable it.
            setEnabled(supportedLanguages.size() > 1);
        }
        addItemListener(activateLanguageChangeListener);
        // The listener is reattached first and the selection is then actuated explicitly, so each
        // reload ends with exactly one actuation of the final selection.
        setActiveLanguage();
    }

    private void initializeComponentSize(TouchView touchView)
    {
        // getGraphics returns null until the component is displayable; in that case sizing is
        // skipped and retried on a later reload.
        Graphics2D graphics = (Graphics2D) getGraphics();
        if (graphics != null) {
            FontMetrics fontMetrics = graphics.getFontMetrics();
            int defaultHeight = getHeight();
            // A box not yet laid out reports height 0, so 26 pixels is used instead.
            if(defaultHeight == 0) {
                defaultHeight = 26;
            }
            Dimension maxSize = new Dimension(0, defaultHeight);
            // Width is the widest display name plus 50 pixels; names measuring 40, 72 and 65
            // pixels give 122 by defaultHeight, and an empty array leaves the width at 0.
            SupportedLanguage[] languages = SupportedLanguage.filteredValues(touchView);
            for(SupportedLanguage language : languages) {
                Dimension newSize = fontMetrics.getStringBounds(language.displayLanguage(), graphics).getBounds().getSize();
                if (newSize.getWidth() > maxSize.getWidth()) {
                    maxSize.setSize(new Dimension(newSize.width + 50, defaultHeight));
                }
            }
            graphics.dispose();

            // Minimum, preferred and maximum are set to the same size, so layouts keep the box at
            // exactly that size.
            setMinimumSize(maxSize);
            setPreferredSize(maxSize);
            setMaximumSize(maxSize);
            isSizeInitialized = true;
        }
    }

    /*
     * ListCellRenderer
     */

    private class LanguageComboBoxRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {
        /**
         * Starts as a blank label; after the first non-null value it holds the component returned
         * by super, which DefaultListCellRenderer returns as itself.
         */
        private JLabel rendererLabel;

        public LanguageComboBoxRenderer()
        {
            rendererLabel = new JLabel();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            if(value != null)
            {

                // super applies the list's colours, font and selection state; its text is then
                // replaced by the display name. A null value returns the label unchanged.
                rendererLabel = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                rendererLabel.setText(((SupportedLanguage) value).displayLanguage());
            }
            return rendererLabel;
        }

    }

    private class ActiveLanguageChangeListener implements ItemListener
    {

        public void itemStateChanged(ItemEvent e)
        {
            // Only SELECTED events actuate; the DESELECTED event that accompanies a change is
            // ignored, so each user change actuates once.
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
                setActiveLanguage();
            }
        }

    }
}
