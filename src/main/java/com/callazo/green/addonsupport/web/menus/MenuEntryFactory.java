package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a MenuEntry as specified by the various getter methods on {@link MenuEntry}.
 */
public class MenuEntryFactory 
{

    /**
     * The key is the only value set at construction and is never changed afterwards.
     */
    @NotNull
    private String key;
    @Nullable
    private String displayText;
    /**
     * Stays null unless accelerator() is called; create passes the null through.
     */
    @Nullable
    private Accelerator accelerator;
    /**
     * Stays null unless action() is called; create passes the null through.
     */
    @Nullable
    private Action action;

    /**
     * Instances are obtained only through newEntry.
     */
    private MenuEntryFactory(@NotNull String key){
        this.key = key;
    }

    /**
     * Creates a new menu item factory, the supplied key is used to identify this menu entry.
     * @param key a unique key
     * @return the factory
     */
    @NotNull 
    public static MenuEntryFactory newEntry(@NotNull String key){
        return new MenuEntryFactory(key);
    }
    
    /**
     * Add the display text component to this menu.
     * @param displayText the text that will appear in the menu
     * @return the factory
     */
    @NotNull
    public MenuEntryFactory display(@NotNull String displayText){
        // Each setter overwrites the previous value, so the last call wins. Returning this allows
        // chained calls.
        this.displayText = displayText;
        return this;
    }


    /**
     * Add the accelerator component to this menu. If an accelerator is not added, then this entry will not have an
     * accelerator.
     * @param accelerator the accelerator for this menu entry
     * @return the factory
     */

    @NotNull
    public MenuEntryFactory accelerator(@NotNull Accelerator accelerator){
        this.accelerator = accelerator;
        return this;
    }

    /**
     * Add the action component to this menu. The action to be taken when the user selects this menu or uses
     * the accelerator key. If an action is not added, then one is not performed when this menu entry is used.
     * 
     * @param action the action to be performed when this menu entry is selected
     * @return the factory
     */
    @NotNull
    public MenuEntryFactory action(@NotNull Action action){
        this.action = action;
        return this;
    }
    
    /**
     * Construct a MenuEntry from the values set on this factory.
     * 
     * @return the completed MenuEntry based on the specified parameters
     */
    @NotNull
    public MenuEntry create(){
        // Reads the current values on every call. One factory can produce several entries, all
        // with the same key. Later setter calls affect only entries created afterwards.
        MenuEntry menuEntry = ApplicationContextFactory.getBean(MenuEntry.class, "menuEntry", key, displayText, accelerator, action);
        return menuEntry;
    }

}
