/*
 * Registers three Spring prototype beans, each a new node-aware location sorter built around a
 * comparator from the shared ComparatorFactory. The beans differ only in the comparator they
 * request: a sort type key, optionally narrowed to one node attribute and, for display names, a
 * presentation flag. The three private overloads mirror the factory's three getComparator forms
 * and wrap the result in a CoreNodeAwareLocationSorter.
 */
package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.impl.CoreNodeAwareLocationSorter;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class LocationSorterConfig
{
    /**
     * Prototype scope gives every lookup or injection its own sorter instance rather than one
     * shared bean.
     */
    @Bean
    @Scope("prototype")
    public LocationSorter naturalSorter()
    {
        return createCoreNodeAwareLocationSorter("int", CoreNode.SORT);
    }

    @Bean
    @Scope("prototype")
    public LocationSorter presentationSorter()
    {
        // This comparator is chosen by the type key alone, with no node attribute.
        return createCoreNodeAwareLocationSorter("PRESENTATION");
    }

    @Bean
    @Scope("prototype")
    public LocationSorter displayNameSorter()
    {
        // Only this sorter passes true for the factory's presentation argument.
        return createCoreNodeAwareLocationSorter("string", CoreNode.DISPLAY_NAME, true);
    }

    @NotNull
    private CoreNodeAwareLocationSorter createCoreNodeAwareLocationSorter(@NotNull String sortType)
    {
        Comparator<CoreNode> comp = ComparatorFactory.getInstance().getComparator(sortType);
        return new CoreNodeAwareLocationSorter(comp);
    }

    @NotNull
    private CoreNodeAwareLocationSorter createCoreNodeAwareLocationSorter(@NotNull String sortType, @NotNull NodeAttribute attr)
    {
        Comparator<CoreNode> comp = ComparatorFactory.getInstance().getComparator(sortType, attr);
        return new CoreNodeAwareLocationSorter(comp);
    }

    @NotNull
    private CoreNodeAwareLocationSorter createCoreNodeAwareLocationSorter(@NotNull String sortType, @NotNull NodeAttribute attr, boolean forPresentation)
    {
        Comparator<CoreNode> comp = ComparatorFactory.getInstance().getComparator(sortType, attr, forPresentation);
        return new CoreNodeAwareLocationSorter(comp);
    }
}
