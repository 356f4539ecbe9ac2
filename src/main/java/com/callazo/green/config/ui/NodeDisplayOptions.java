package com.callazo.green.config.ui;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class to manage the user's preference pertaining to
 * the display of nodes.
 */
public class NodeDisplayOptions
{
    /**
     * Starts active with no decorators, until restoreSettings loads the saved choices.
     */
    private boolean isActive = true;
    private List<TypicalProperty> decorators = new ArrayList<TypicalProperty>();
    private ObserverLord<OptionsChangedObserver> observerLord = new ObserverLord<OptionsChangedObserver>();

    private static final String PREFERENCES_PREFIX = "node-display-";

    /**
     * Returns true if the list of decorators should be used. If false, it is assumed
     * that they should not be visible.
     * @return  true if the list of decorators should be used.
     */
    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Set whether the list of decorators should be used.
     * @param isActive  true if the list of decorators should be used.
     */
    public void setActive(boolean isActive)
    {
        this.isActive = isActive;
        // Only the active flag notifies observers. Adding, removing or restoring decorators
        // changes the list without any notification.
        observerLord.notifyObservers(
                new ObserverLord.ObserverNotification<OptionsChangedObserver>()
        {
            @Override
            public void notify(OptionsChangedObserver observer)
            {
                observer.optionsChanged();
            }
        });
    }

    /**
     * Returns a list of the currently active decorators. If isActive returns false, then
     * this list will be empty.
     * @return  a list of the currently active decorators.
     */
    public List<TypicalProperty> getDecorators()
    {
        if (!isActive)
        {
            // Returns an immutable empty list while inactive. When active, it returns the live
            // internal list, so callers see later changes and can modify it directly.
            return Collections.emptyList();
        }
        return decorators;
    }

    /**
     * Add a decorator that should be used in calculating how
     * the node should be displayed.
     * @param decorator The decorator to be added to the list.
     */
    public void addDecorator(TypicalProperty decorator)
    {
        // Move the decorator to the end of the list if it is already present.
        decorators.remove(decorator);
        decorators.add(decorator);
    }

    /**
     * Remove a decorator from the list of decorators to be
     * used in calculating how the node should be displayed.
     * @param decorator The decorator to be removed from the list.
     */
    public void removeDecorator(TypicalProperty decorator)
    {
        decorators.remove(decorator);
    }

    /**
     * Returns true if this object contains this type of decorator.
     * @param decoratorToFind -    the decorator to find
     * @return  true if  this decorator was found.
     */
    public boolean hasDecoratorBeenChosen(TypicalProperty decoratorToFind)
    {
        if( decorators.indexOf(decoratorToFind) > -1 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * For a given node, return true if the options are active and the node
     * has a value for at least one of the current decorators.
     * @param node The node to decorate.
     * @return true if the options are active and a decorator value was found.
     */
    public boolean hasValuesAndIsActive(SiteBuilderNode node)
    {
        if (!isActive)
        {
            return false;
        }
        Iterator<TypicalProperty> iterator = decorators.iterator();
        while(iterator.hasNext())
        {
            TypicalProperty typicalProperty = iterator.next();

            // A null value means the node has no value for this decorator. Any non-null value
            // counts, even an empty one.
            Object value = node.getTypicalPropertyValue(typicalProperty);

            if(value != null)
            {
                return true; // once we find one valid property, no need to continue
            }
        }
        return false;
    }

    public void addOptionsChangedObserver(OptionsChangedObserver observer, boolean inEventQueue)
    {
        observerLord.addObserver(observer, inEventQueue);
    }

    public void removeOptionsChangedObserver(OptionsChangedObserver observer)
    {
        observerLord.removeObserver(observer);
    }

    /**
     * Restore the options.
     * @param siteBuilderPreferences - the prefs to retrieve info from
     */
    public void restoreSettings(SiteBuilderPreferences siteBuilderPreferences)
    {
        // The restored order follows the declaration order of TypicalProperty, not the order in
        // which the user chose the decorators. A missing preference key counts as disabled.
        decorators.clear();
        TypicalProperty[] allTypicalProperties = TypicalProperty.values();
        for (int index = 0; index < allTypicalProperties.length; index++)
        {
            TypicalProperty typicalProperty = allTypicalProperties[index];
            boolean isEnabled = siteBuilderPreferences.getBoolean
                    (PREFERENCES_PREFIX + typicalProperty.toString(), false);
            if (isEnabled)
            {
                decorators.add(typicalProperty);
            }
        }
    }


    /**
     * Save the options
     * @param siteBuilderPreferences - the prefs to write values to
     */
    public void saveSettings(SiteBuilderPreferences siteBuilderPreferences)
    {
        // Writes a key for every property, including false ones, so a decorator that was removed
        // is stored as off instead of keeping an old true. The active flag is not saved.
        TypicalProperty[] allTypicalProperties = TypicalProperty.values();
        for (int index = 0; index < allTypicalProperties.length; index++)
        {
            TypicalProperty typicalProperty = allTypicalProperties[index];
            boolean isEnabled = decorators.contains(typicalProperty);
            siteBuilderPreferences.putBoolean(
                    PREFERENCES_PREFIX + typicalProperty.toString(), isEnabled);
        }
    }

    public interface OptionsChangedObserver
    {
        void optionsChanged();
    }
}
