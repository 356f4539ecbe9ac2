/*
 * Builds the system menu for one operator session and renders it for the browser. The constructor
 * fills a single menu in a fixed order: leading standard entries, print and help in mobile mode,
 * entries from each registered system-menu provider, then About and logout. Each built-in entry
 * gets the key "main_" plus a name, a label looked up in the "main" resource bundle for the
 * operator's locale, and an action whose script calls a top-level handler named after the entry.
 * Later entries are placed relative to the keys of earlier ones, so the order of adds matters.
 * getJSONMenus and createAcceleratorDisplay read the finished entries.
 */
package com.callazo.green.web.plugin;

import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.addonsupport.web.menus.Accelerator;
import com.callazo.green.addonsupport.web.menus.Accelerators;
import com.callazo.green.addonsupport.web.menus.Action;
import com.callazo.green.addonsupport.web.menus.MenuEntry;
import com.callazo.green.addonsupport.web.menus.MenuEntryFactory;
import com.callazo.green.addonsupport.web.menus.MenuFactory;
import com.callazo.green.addonsupport.web.menus.MenuInternal;
import com.callazo.green.addonsupport.web.menus.SystemMenuProvider;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.ExtensionProviderLogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMenuAdditions
{
    /**
     * Menu that every add method writes into; it is created once in the constructor and then read
     * by getMenuEntries and getJSONMenus.
     */
    private MenuInternal menu;
    /**
     * Resource bundle "main" in the operator's locale; it supplies every entry label and the
     * accelerator modifier names.
     */
    private PropertyResource mainResources;

    /**
     * Menu action whose script calls a handler function on the top window, chosen by the entry
     * name.
     */
    private static class MainAction implements Action
    {
        String mainHandler = "";
        private MainAction(String mainHandler)
        {
            this.mainHandler = mainHandler;
        }

        @NotNull
        public String getJavaScript()
        {
            // For example, the name "snooze" yields "top.snoozeHandler()"; the name is
            // concatenated as is, so it must form a valid script identifier.
            return "top." + mainHandler + "Handler()";
        }
    }

    /**
     * Construct a new copy of the SystemMenuAdditions for the given core operator.
     *
     * @param coreOperator The operator for the session must not be <code>null</code>
     *
     * @param isMobile lite operator mode?
     *
     */
    public SystemMenuAdditions(Operator coreOperator, boolean isMobile)
    {
        // Plugin providers receive this add-on view of the operator rather than the core operator.
        com.callazo.green.addonsupport.access.Operator operator = WebOperatorFactory.createFromCoreOperator(coreOperator);
        // Must be set before any entry is created, because every label lookup goes through this
        // bundle.
        this.mainResources = new PropertyResource(coreOperator.getUserLocale(), "main");

        menu = MenuFactory.createSystemMenu();

        // Plugins run after the built-in and mobile entries exist, so they can place entries
        // relative to those keys; the closing About and logout entries are added last.
        addStandardMenuEntriesFirstSet(coreOperator);

        addMobileMenuEntries(isMobile);

        addPluginMenuEntries(operator);

        addStandardMenuEntriesLastSet(coreOperator);
    }

    private void addPluginMenuEntries(com.callazo.green.addonsupport.access.Operator operator)
    {
        // Providers registered under the "system-menu-provider" extension point; each may change
        // the shared menu directly.
        ExtensionProviderList<SystemMenuProvider> systemMenuProviders =
                ExtensionManager.getProviderList("system-menu-provider", SystemMenuProvider.class);

        if (!systemMenuProviders.isEmpty())
        {
            for (SystemMenuProvider provider : systemMenuProviders)
            {
                try
                {
                    provider.updateMenu(operator, menu);
                }
                catch (Throwable e)
                {
                    // Any throwable from one provider is logged against that provider and the loop
                    // moves on, so one failing plugin neither stops the others nor aborts building
                    // the menu.
                    ExtensionProviderLogger.getForProvider(provider).
                            println("Exception thrown while updating system menu", e);
                }
            }
        }
    }

    private void addMobileMenuEntries(boolean isMobile)
    {
        if (isMobile)
        {
            menu.addMenuEntry(createStandardEntry("print", "Print"));
            // Help is anchored to "main_print", the key of the entry added on the previous line.
            menu.addMenuEntry(createStandardEntry("help", "Help")).after("main_print");
        }
    }

    private void addStandardMenuEntriesFirstSet(Operator coreOperator)
    {
        // afterThis always holds the key of the last entry placed, so each optional entry chains
        // after whatever preceded it; for example, without privilege 212 but with tree setup,
        // systemSetup follows main_silence.
        menu.addMenuEntry(createStandardEntry("snooze", "Snooze")).first();
        String afterThis = "main_snooze";
        menu.addMenuEntry(createStandardEntry("silence", "Silence")).after(afterThis);
        afterThis = "main_silence";

        if (coreOperator.hasFunctionalPrivilege(212)) // Manual Command Privilege
        {
            menu.addMenuEntry(createStandardEntry("manual", "Manual_Command", Accelerators.ctrl('M'))).after(afterThis);
            afterThis = "main_manual";
        }
        if (Feature.TreeSetupDialog.isSupported() && coreOperator.hasFunctionalPrivilege(214)) // Tree Setup Privilege
        {
            menu.addMenuEntry(createStandardEntry("systemSetup", "Setup_Tree")).after(afterThis);
            afterThis = "main_systemSetup";
        }
        // Options appears if either dialog feature is supported; nothing follows it in this set,
        // so afterThis is not updated.
        if (Feature.OptionsDialog.isSupported() || Feature.ConfigOptionsDialog.isSupported())
            menu.addMenuEntry(createStandardEntry("options", "Options")).after(afterThis);
    }

    private void addStandardMenuEntriesLastSet(Operator coreOperator)
    {
        // About is anchored by key to the logout entry, which the next line adds and pins as the
        // last entry.
        menu.addMenuEntry(createStandardEntry("about", "About")).before("main_logout");
        menu.addMenuEntry(createLogoutEntry(coreOperator)).last();
    }

    /**
     * Two-argument form without an accelerator; it only delegates to createMenuEntry.
     */
    private MenuEntry createStandardEntry(String name, String displayKey)
    {
        return createMenuEntry(name, displayKey);
    }

    private MenuEntry createMenuEntry(String name, String displayKey)
    {
        // Only the About label, matched case-insensitively, passes the product family name as an
        // extra lookup argument; every other label is looked up by key alone.
        String menuLabel = displayKey.equalsIgnoreCase("About") ?
                mainResources.lookup(displayKey, CJProduct.getFamilyProductName()) :
                mainResources.lookup(displayKey);
        return MenuEntryFactory.newEntry("main_" + name).display(menuLabel).action(new MainAction(name)).create();
    }

    private MenuEntry createLogoutEntry(Operator coreOperator)
    {
        String name = "logout";
        // The label is the localized "Logout" text, a space, then the operator's display name
        // shortened by trimName.
        String menuLabel = mainResources.lookup("Logout") + " " + trimName(coreOperator.getDisplayName());
        return MenuEntryFactory.newEntry("main_" + name).display(menuLabel).action(new MainAction(name)).create();
    }

    private String trimName(String name)
    {
        // Names longer than 20 characters keep their first 20 and gain "..."; a 25-character name
        // becomes 23 characters, while one of exactly 20 is returned unchanged.
        int maxLength = 20;
        if (name.length() <= maxLength)
            return name;
        return name.substring(0, maxLength) + "...";
    }

    private MenuEntry createStandardEntry(String name, String displayKey, Accelerator accelerator)
    {
        // Unlike createMenuEntry this attaches an accelerator and never passes the product name;
        // it is used for the manual command entry with Ctrl+M.
        return MenuEntryFactory.newEntry("main_" + name).display(mainResources.lookup(displayKey)).action(new MainAction(name)).accelerator(accelerator).create();
    }

    /**
     * Returns the standard main menu entries with any plugin-specific additions.
     * @return the menu entries
     */
    public List<MenuEntry> getMenuEntries()
    {
        // Returns the menu's own entry list, so it reflects any plugin changes.
        return menu.getMenuEntries();
    }

    /**
     * Serializes the entries to a JSON array of objects with "key", "text", an optional "acc" and
     * an optional "action", returned as a string; a null or empty menu gives "[]".
     */
    public String getJSONMenus()
    {
        JSONArray arrayData = new JSONArray();
        if (menu != null)
        {
            for (MenuEntry entry : menu.getMenuEntries())
            {
                // A failure on one entry is logged and only that entry is left out; the rest are
                // still serialized.
                try
                {
                    JSONObject next = new JSONObject();
                    next.put("key", entry.getKey());
                    next.put("text", entry.getDisplayText());

                    if (entry.hasAccelerator())
                    {
                        JSONObject acc = new JSONObject();
                        // The key character is upper-cased and "key" holds its code point, so 'm'
                        // gives text "M" and key 77.
                        acc.put("text", Character.toString(entry.getAccelerator().getKeyChar()).toUpperCase());
                        acc.put("key", Character.toString(entry.getAccelerator().getKeyChar()).toUpperCase().codePointAt(0));
                        // modText is the localized modifier name, and modEvent names the
                        // keyboard-event property the browser should test, such as "ctrlKey".
                        acc.put("modText", acceleratorModifierDisplayName(entry.getAccelerator().getModifier()));
                        acc.put("modEvent", acceleratorModifierToEventProperty(entry.getAccelerator().getModifier()));
                        next.put("acc", acc);
                    }

                    if (entry.hasAction())
                    {
                        next.put("action", entry.getAction().getJavaScript());
                    }
                    arrayData.put(next);
                }
                catch (Throwable e)
                {
                    CJProduct.logFault("Error converting provided system menu entry to JSON", e);
                }
            }
        }
        return arrayData.toString();
    }


    /**
     * Generates a displayable version of an accelerator for a menu entry
     * @param entry the menuentry to get the accelerator for
     * @return a String containing the accelerators keystroke combination
     */
    @NotNull
    public String createAcceleratorDisplay(MenuEntry entry)
    {
        // Entries without an accelerator give an empty string, so callers can show the result
        // without checking first.
        if (!entry.hasAccelerator())
            return "";

        Accelerator accel = entry.getAccelerator();
        // For example, an Alt accelerator on 'p' yields the localized Alt text followed by "+P".
        return acceleratorModifierDisplayName(accel.getModifier()) + "+" + Character.toString(accel.getKeyChar()).toUpperCase();
    }

    /**
     * Returns a String naming the given accelerator modifier.
     * @param modifier the modifier to name.
     * @return the name of the modifier.
     */
    @NotNull
    private String acceleratorModifierDisplayName(@NotNull Accelerator.Modifier modifier)
    {
        // Labels come from the locale bundle; a modifier not listed here throws a
        // RuntimeException.
        switch (modifier)
        {
            case CTRL:
                return mainResources.lookup("Ctrl") + "+" + mainResources.lookup("Shift");
            case ALT:
                return mainResources.lookup("Alt");
            case SHIFT:
                return mainResources.lookup("Shift");
            default:
                throw new RuntimeException("unknown case in enum Accelerator.Modifier");
        }
    }

    /**
     * Returns a String naming the Event property into which the given accelerator modifier is set.
     * @param modifier the modifier to name.
     * @return the name of the modifier.
     */
    @NotNull
    private String acceleratorModifierToEventProperty(@NotNull Accelerator.Modifier modifier)
    {
        // The returned names match the boolean modifier fields of a DOM keyboard event; a modifier
        // not listed here throws a RuntimeException.
        switch (modifier)
        {
            case CTRL:
                return "ctrlKey";
            case ALT:
                return "altKey";
            case SHIFT:
                return "shiftKey";
            default:
                throw new RuntimeException("unknown case in enum Accelerator.Modifier");
        }
    }

}
