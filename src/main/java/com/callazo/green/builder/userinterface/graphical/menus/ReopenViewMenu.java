/*
 * Builds the Reopen submenu with one item per recently used file path, each bound to a reopen
 * action from the actions director, then a separator and a shared clear-list item. The menu
 * registers with the recently-used list manager when constructed and rebuilds its contents each
 * time that list changes. buildMenu must be called once with the shared UI cache before anything
 * appears, because until then the clear item is null and every rebuild returns at once. When the
 * list is empty the submenu is left disabled with no children.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.MostRecentlyUsedListener;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;

import java.awt.Component;

import javax.swing.JMenuItem;

/**
 * Contains the Reopen submenu listing the views most recently opened.
 */
@SuppressWarnings("serial")
public class ReopenViewMenu extends InternationalizedMenu implements MostRecentlyUsedListener {

    private static final ResourceKey reopenViewMenuResourceKey = new ResourceKey("reopen-view-submenu");
    private static final ResourceKey reopenViewMenuMnemonicResourceKey = new ResourceKey("reopen-view-submenu-mnemonic");
    private MostRecentlyUsedListManager recentlyUsedListManager;
    private ActionsDirector actions;
    private LanguageInfo languageInfo;
    /**
     * Shared clear-list item taken from the UI cache; while it is null, buildMenu has not run yet
     * and rebuilds do nothing.
     */
    private Component clearReopenMenu;

    public ReopenViewMenu(MostRecentlyUsedListManager recentlyUsedListManager, ActionsDirector actions, LanguageInfo languageInfo) {
        super(languageInfo, reopenViewMenuResourceKey.toString(), reopenViewMenuMnemonicResourceKey.toString());
        this.recentlyUsedListManager = recentlyUsedListManager;
        this.actions = actions;
        this.languageInfo = languageInfo;
        this.recentlyUsedListManager.registerListener(this);  // need to know when this gets rebuilt
    }

    public void buildMenu(SharedUICache sharedUICache) {
        clearReopenMenu = sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CLEAR_REOPEN_VIEW_MENU_ITEM);
        rebuildMenu();
    }

    private void rebuildMenu() {
        if (clearReopenMenu == null)
            return;

        // Removes the previous items first, so that repeated rebuilds do not stack duplicate
        // entries.
        removeAll();

        setIcon(VbImage.BLANK.getIcon());

        if (recentlyUsedListManager.isEmpty()) {
            setEnabled(false);
        } else {
            setEnabled(true);

            // Items appear in the order the manager returns the paths.
            for (String path : recentlyUsedListManager.getRecentlyUsedFilePaths()) {
                add(createReopenFileMenuItem(path));
            }

            addSeparator();
            add(clearReopenMenu);
        }
    }

    private JMenuItem createReopenFileMenuItem(String path) {
        JMenuItem menuItem = new JMenuItem(actions.createReopenViewAction(path));
        // Replaces whatever text the action supplied, so the item shows the full path.
        menuItem.setText(path);
        return menuItem;
    }

    /**
     * Callback from the list manager; it does nothing until buildMenu has stored the clear item.
     */
    public void mostRecentlyUsedChanged() {
        rebuildMenu();
    }
}
