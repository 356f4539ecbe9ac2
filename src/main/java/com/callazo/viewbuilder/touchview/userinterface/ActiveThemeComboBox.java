/*
 * Keeps a combo box of touch-view themes in step with the builder's views and applies the user's
 * choice through the theme actuator. Opening a view, activating it or changing its properties all
 * trigger a reload. In that reload the actuator supplies the view's active theme, the theme
 * director supplies the latest themes, and the active theme is put first when the latest list
 * lacks it. The item listener is detached while the items are refilled, and unlike a user
 * selection a reload applies no theme. Themes that are not resources are shown grey with an
 * asterisk, and the box hides itself for views the actuator reports as not themeable.
 */
package com.callazo.viewbuilder.touchview.userinterface;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SetActiveThemeActuator;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewTheme;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeDirector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ActiveThemeComboBox extends JComboBox<TouchViewTheme> implements ViewObserver, ViewPropertiesModifiedObserver
{

    /**
     * Looked up once at construction and asked for the latest themes on every reload.
     */
    private TouchViewThemeDirector themeDirector;

    private SetActiveThemeActuator actuator;
    /**
     * Consulted at actuation time, so a selection applies to whichever view is active at that
     * moment rather than the view passed to the last reload.
     */
    private ViewDirector viewDirector;
    private final ActiveThemeChangeListener activateThemeChangeListener = new ActiveThemeChangeListener();
    private boolean isSizeInitialized = false;

    public ActiveThemeComboBox(LanguageInfo languageInfo, SetActiveThemeActuator actuator,
                               ViewDirector viewDirector)
    {
        this.actuator = actuator;
        this.viewDirector = viewDirector;
        // The Spring context must already be set and must hold a TouchViewThemeDirector bean,
        // since getBean fails otherwise.
        this.themeDirector = Foundation.springContext.getBean(TouchViewThemeDirector.class);
        initComboBox(languageInfo);
    }

    private void initComboBox(LanguageInfo languageInfo)
    {
        setToolTipText(languageInfo.getText("touchview.set-current-theme.action.tooltip"));
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        setRenderer(new ThemeComboBoxRenderer());
        addItemListener(activateThemeChangeListener);
    }

    private void setActiveTheme()
    {
        // The cast holds because only TouchViewTheme items are inserted.
        TouchViewTheme theme = (TouchViewTheme) getSelectedItem();
        View view = viewDirector.getActiveView();

        actuator.actuate(theme, view);
    }

    /*
     * ViewObserver Interface
     */

    public void activeViewChanged(View view)
    {
        loadThemesForView(view);
    }

    public void viewOpened(View view)
    {
        loadThemesForView(view);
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
        loadThemesForView(view);
    }

    /*
     * Support Methods
     */

    private void loadThemesForView(View view)
    {
        // Detached so removeAllItems, insertItemAt and setSelectedItem do not fire SELECTED events
        // that would apply a theme during the refill.
        removeItemListener(activateThemeChangeListener);
        removeAllItems();
        // For any other view the box is left empty, and its enabled and visible states are
        // unchanged.
        if (view instanceof TouchViewAdapter) {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            if (!isSizeInitialized) {
                // Sizing is measured from the filtered languages' display names, as in the
                // language box, and runs only once a Graphics is available.
                initializeComponentSize(touchViewAdapter.getTouchView());
            }

            // Fetched before the list is built so that the list can start with it when the latest
            // themes do not contain it.
            TouchViewTheme activeTheme = actuator.getActiveTheme(view);
            List<TouchViewTheme> themes = getAvailableThemes(activeTheme);

            for(int i=0; i < themes.size(); i++)
            {
                insertItemAt(themes.get(i), i);
            }
            setSelectedItem(activeTheme);
            // A single theme leaves nothing to choose, so the box is disabled.
            setEnabled(themes.size() > 1);
            // Visibility depends only on isThemeable, so a view that is not themeable hides the
            // box however many themes there are.
            setVisible(actuator.isThemeable(view));
        }
        // Only the listener is restored; no theme is applied after a reload.
        addItemListener(activateThemeChangeListener);
    }

    private void initializeComponentSize(TouchView touchView)
    {
        Graphics2D graphics = (Graphics2D) getGraphics();
        if (graphics != null) {
            FontMetrics fontMetrics = graphics.getFontMetrics();
            int defaultHeight = getHeight();
            // A box not yet laid out reports height 0, so 26 pixels is used instead.
            if(defaultHeight == 0) {
                defaultHeight = 26;
            }
            Dimension maxSize = new Dimension(0, defaultHeight);
            // Width is the widest language display name plus 50 pixels; a widest name of 80 pixels
            // gives 130 by defaultHeight.
            SupportedLanguage[] languages = SupportedLanguage.filteredValues(touchView);
            for(SupportedLanguage language : languages) {
                Dimension newSize = fontMetrics.getStringBounds(language.displayLanguage(), graphics).getBounds().getSize();
                if (newSize.getWidth() > maxSize.getWidth()) {
                    maxSize.setSize(new Dimension(newSize.width + 50, defaultHeight));
                }
            }
            graphics.dispose();

            // All three sizes are equal, which fixes the box at that size in layouts.
            setMinimumSize(maxSize);
            setPreferredSize(maxSize);
            setMaximumSize(maxSize);
            isSizeInitialized = true;
        }
    }

    // Returns the latest themes, preceded by the active theme if it is not among them.
    private List<TouchViewTheme> getAvailableThemes(TouchViewTheme activeTheme)
    {
        List<TouchViewTheme> availableThemes = new ArrayList<>();
        List<TouchViewTheme> themes;

        themes = themeDirector.loadLatestThemes();

        availableThemes.clear();

        // contains relies on TouchViewTheme equality. With active theme A and latest [B, C] the
        // result is [A, B, C]; with latest [B, A] it stays [B, A], so A keeps its place.
        if (!themes.contains(activeTheme))
        {
            availableThemes.add(activeTheme);
        }
        availableThemes.addAll(themes);
        return availableThemes;
    }

    /*
     * ComboBoxRender
     */

    private class ThemeComboBoxRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {

        /**
         * Starts as a blank label; after the first non-null value it holds the component returned
         * by super, which DefaultListCellRenderer returns as itself.
         */
        private JLabel rendererLabel;

        public ThemeComboBoxRenderer()
        {
            rendererLabel = new JLabel();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            if(value != null)
            {

                // super resets the foreground from the list on every call, so the grey below
                // applies only to the entry being rendered.
                rendererLabel = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                TouchViewTheme theme = (TouchViewTheme)value;
                String themeName = theme.getThemeName();
                // A theme that is not a resource gets a grey 100,100,100 foreground and an
                // asterisk prefix; a theme named Dark shows as *Dark.
                if(!theme.isResource()) {
                    rendererLabel.setForeground(new Color(100,100,100));
                    themeName = ("*"+themeName);
                }
                rendererLabel.setText(themeName);
            }
            return rendererLabel;
        }

    }

    private class ActiveThemeChangeListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            // Only SELECTED events apply a theme, so each user change applies once and the paired
            // DESELECTED event is ignored.
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
                setActiveTheme();
            }
        }

    }

}
