/*
 * Checks that ImagePopup shows the item for creating only a variable color region when the color
 * map has that feature, and hides it when it does not. The UI and the interaction are dynamic
 * proxies: the UI answers getTextLookup with a stub that returns each key unchanged, and every
 * other call on either proxy returns null. An anonymous ActionOverlord hands out the one action
 * under test, and addMenuItem is overridden to add a plain menu item. initialize must run before
 * the popup's items exist; aboutToShow is then called twice on the same item with different
 * features.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.builder.userinterface.graphical.association.ActionOverlord;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.CreateManualVariableColorRegionOnlyAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

class ImagePopupTest
{
    /**
     * The item that creates a variable color region only is offered for a color map with variable
     * color regions, whether or not it has navigation regions.
     */
    @Test
    void variableColorRegionItemShowsForVariableColorMaps()
    {
        LanguageInfo lookup = new LanguageInfo(null, null)
        {
            @Override
            public String getText(String resourceKey)
            {
                return resourceKey;
            }
        };
        // Only getTextLookup gets a real answer; every other method of the UI returns null.
        NodeImageAssociationUI ui = (NodeImageAssociationUI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NodeImageAssociationUI.class}, (proxy, method, args) -> method.getName().equals("getTextLookup") ? lookup : null);
        ImageAssociationControlInteraction interaction = (ImageAssociationControlInteraction) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ImageAssociationControlInteraction.class}, (proxy, method, args) -> null);
        CreateManualVariableColorRegionOnlyAction variableColor = new CreateManualVariableColorRegionOnlyAction(ui, null);
        ActionOverlord overlord = new ActionOverlord(ui, null, interaction, null, null, null, null, null, null, null)
        {
            @Override
            public CreateManualVariableColorRegionOnlyAction getCreateManualVariableColorRegionOnlyAction()
            {
                return variableColor;
            }
        };
        // The override wraps each action in a plain JMenuItem and ignores the mnemonic flag, so
        // the item can be found again by its action.
        ImagePopup popup = new ImagePopup(overlord, lookup)
        {
            @Override
            protected JMenuItem addMenuItem(JPopupMenu menu, AbstractBuilderAction action, boolean addMnemonic)
            {
                return menu.add(new JMenuItem(action));
            }
        };
        popup.initialize();
        // The item is found by comparing its action with the one instance the overlord returned;
        // orElseThrow fails the test if the popup has no such item.
        JMenuItem item = (JMenuItem) Arrays.stream(popup.getPopup().getComponents())
                .filter(c -> c instanceof JMenuItem && ((JMenuItem) c).getAction() == variableColor).findFirst().orElseThrow();

        // Navigation regions alone hide the item, and variable color regions alone show it, so
        // each aboutToShow call sets visibility from the features it is given.
        popup.aboutToShow(new ColorMapFeatures(EnumSet.of(ColorMapFeatures.Feature.NavigationRegions)));
        assertFalse(item.isVisible());
        popup.aboutToShow(new ColorMapFeatures(EnumSet.of(ColorMapFeatures.Feature.VariableColorRegions)));
        assertTrue(item.isVisible());
    }
}
