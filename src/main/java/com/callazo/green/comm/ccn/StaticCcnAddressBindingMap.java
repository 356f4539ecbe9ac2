package com.callazo.green.comm.ccn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The binding map of a CCN/IP connection whose stations are behind NAT: the NAT bindings set from
 * the site's configuration are fixed and take precedence over bindings learned at run time for the
 * same element.
 */
public class StaticCcnAddressBindingMap extends StandardCcnAddressBindingMap
{
    /**
     * Kept apart from the learned bindings, so learning a binding never overwrites a NAT binding.
     */
    private final Map<Byte, CcnAddressBinding> natBindings = new LinkedHashMap<>();

    public StaticCcnAddressBindingMap(String name, byte serverElement)
    {
        super(name, serverElement);
    }

    /**
     * Replaces the fixed NAT bindings.
     */
    public synchronized void setNatAddressBindings(List<CcnAddressBinding> bindings)
    {
        // The list must not be null. When two entries have the same bus, the later one wins.
        natBindings.clear();
        for (CcnAddressBinding binding : bindings)
            natBindings.put(binding.getBus(), binding);
    }

    @Override
    public synchronized CcnAddressBinding getBinding(byte element)
    {
        CcnAddressBinding binding = natBindings.get(element);
        return binding != null ? binding : super.getBinding(element);
    }

    @Override
    public synchronized List<CcnAddressBinding> getBindings()
    {
        Map<Byte, CcnAddressBinding> all = new LinkedHashMap<>();
        for (CcnAddressBinding binding : super.getBindings())
            all.put(binding.getBus(), binding);
        // NAT bindings overwrite learned ones with the same bus, and such an entry keeps the
        // learned one's position in the list.
        all.putAll(natBindings);
        return new ArrayList<>(all.values());
    }
}
