/*
 * Holds one palette: its tabbed UI, the vertical button that toggles it, its side placement, its
 * floating flag, its optional floating dialog and its persisted preferences. Setters for floating
 * and placement mirror their values into the preferences object, and loadPreferences applies a
 * saved copy back onto the live palette. Panels are added as tabs, each tracked by name with the
 * tab index it received. Callers create the dialog, and it must be set before
 * toggleDisplayedDialog is used.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalette;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalettePanel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolPaletteImpl implements ToolPalette {
    String name;
    /**
     * Palettes start docked on the left until setPlacement or loadPreferences changes the
     * placement.
     */
    ToolPalettePlacement placement = ToolPalettePlacement.LEFT;
    Map<String, ToolPalettePanelImpl> myTabs = new LinkedHashMap<String, ToolPalettePanelImpl>();
    JTabbedPane tabbedPane = new JTabbedPane();
    private VerticalJButton button;
    private boolean floating;
    /**
     * Defaults to a 300 by 300 box at the origin; getLocation and getSize return copies, so
     * callers cannot change it through them.
     */
    private Rectangle floatingPosition = new Rectangle(0, 0, 300, 300);
    private Icon icon;
    private ToolDialog dialog;
    private ToolPalettePreferences preferences;
    final String KEY;

    public ToolPaletteImpl(String name) {
        this.name = name;
        button = new VerticalJButton();
        button.setFocusable(false);
        button.setText(name);
        preferences = new ToolPalettePreferences();
        KEY = name;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public Set<ToolPalettePanel> getPanels() {
        return new LinkedHashSet<ToolPalettePanel>(myTabs.values());
    }

    @Nullable @Override
    public ToolPalettePanelImpl getPanel(String tab) {
        return myTabs.get(tab);
    }

    @Override
    public boolean isEnabled() {
        return button.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    @NotNull
    public ToolPalettePlacement getPlacement() {
        return placement;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
        preferences.setFloating(floating);
    }

    public boolean isFloating() {
        return floating;
    }

    public void setLocation(Point point){
        floatingPosition.setLocation(point);
    }

    public Point getLocation(){
        return floatingPosition.getLocation();
    }

    public void setSize(Dimension size) {
        floatingPosition.setSize(size);
        // The preferred size is also set on the tabbed pane so that layout picks up the new size.
        tabbedPane.setPreferredSize(size);
    }

    public Dimension getSize(){
        return floatingPosition.getSize();
    }


    public void addPanel(String name, JPanel panel) {
        // The tab count read before adding is the index the new tab receives. A repeated name
        // replaces the map entry while a further tab is still added. The map keeps the bare panel,
        // while the tab shows it inside a scroll pane.
        myTabs.put(name, new ToolPalettePanelImpl(name, panel, tabbedPane.getTabCount(), this));
        JScrollPane scrollPane = new JScrollPane(panel);
        tabbedPane.addTab(name, scrollPane);
    }

    public void setPlacement(ToolPalettePlacement placement) {
        this.placement = placement;
        // Text is rotated for the vertical strips (LEFT and RIGHT) and upright for BOTTOM.
        button.setRotated(placement != ToolPalettePlacement.BOTTOM);
        preferences.setPlacement(placement);
    }

    public JComponent getToolUI() {
        return tabbedPane;
    }

    public JButton getButtonUI() {
        return button;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isTabEnabled(int index) {
        return tabbedPane.isEnabledAt(index);
    }

    public void setTabEnable(int index, boolean enabled) {
        tabbedPane.setEnabledAt(index, enabled);
    }

    public void toggleDisplayedDialog() {
        // The dialog must have been set first; ToolBarUtil creates it the first time floating is
        // switched on.
        if (dialog.isVisible()) {
            dialog.close();
        } else {
            dialog.show();
        }
    }

    public ToolDialog getDialog() {
        return dialog;
    }

    public void setDialog(ToolDialog dialog) {
        this.dialog = dialog;
    }

    public ToolPalettePreferences getPreferences() {
        return preferences;
    }

    public void loadPreferences(ToolPalettePreferences preferences) {
        // Saved preferences whose version differs from the current object's are ignored entirely.
        // Floating and placement go through their setters, so the flag, the button rotation and
        // the preferences all change, while selection is applied straight to the button. Dialog
        // location and size are copied only when present, and the current ones are kept otherwise.
        if (!this.preferences.getVersion().equals(preferences.getVersion())) {
            return;
        }
        this.preferences.setFloating(preferences.isFloating());
        setFloating(preferences.isFloating());
        this.preferences.setPlacement(preferences.getPlacement());
        setPlacement(preferences.getPlacement());
        this.preferences.setSelected(preferences.isSelected());
        button.setSelected(preferences.isSelected());
        this.preferences.setDockLocation(preferences.getDockLocation());
        if (preferences.getDialogLocation() != null) {
            this.preferences.setDialogLocation(preferences.getDialogLocation().point());
        }
        if (preferences.getDialogSize() != null) {
            this.preferences.setDialogSize(preferences.getDialogSize().dimension());
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ToolPaletteImpl that = (ToolPaletteImpl) o;

        // The Swing parts compare by identity, so two separately constructed palettes, each with
        // its own tabbed pane, never compare equal.
        if (floating != that.floating) return false;
        if (!name.equals(that.name)) return false;
        if (placement != that.placement) return false;
        if (!myTabs.equals(that.myTabs)) return false;
        if (!tabbedPane.equals(that.tabbedPane)) return false;
        if (!button.equals(that.button)) return false;
        if (floatingPosition != null ? !floatingPosition.equals(that.floatingPosition) : that.floatingPosition != null)
            return false;
        if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
        return dialog != null ? dialog.equals(that.dialog) : that.dialog == null;

    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal palettes get equal hashes.
        int result = name.hashCode();
        result = 31 * result + myTabs.hashCode();
        result = 31 * result + tabbedPane.hashCode();
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        return result;
    }
}
