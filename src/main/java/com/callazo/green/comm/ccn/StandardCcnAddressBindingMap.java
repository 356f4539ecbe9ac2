package com.callazo.green.comm.ccn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The usual binding map of a CCN/IP connection: bindings are set for this server and the gateway
 * and added as they are learned; a later binding for an element replaces the earlier one.
 */
public class StandardCcnAddressBindingMap implements CcnAddressBindingMap
{
    private final String name;
    private final byte serverElement;
    /**
     * Keyed by the binding's bus. A LinkedHashMap keeps the order of first insertion, and a
     * replaced entry keeps its place.
     */
    private final Map<Byte, CcnAddressBinding> bindings = new LinkedHashMap<>();
    private CcnAddressBinding server;
    private CcnAddressBinding gateway;

    /**
     * @param name names the map in logs, e.g. the gateway's address
     * @param serverElement the element number of this server
     */
    public StandardCcnAddressBindingMap(String name, byte serverElement)
    {
        this.name = name;
        this.serverElement = serverElement;
    }

    public String getName()
    {
        return name;
    }

    public byte getServerElement()
    {
        return serverElement;
    }

    @Override
    public synchronized CcnAddressBinding getBinding(byte element)
    {
        return bindings.get(element);
    }

    @Override
    public synchronized void addBinding(CcnAddressBinding binding)
    {
        // A binding with the same bus as an earlier one replaces it.
        bindings.put(binding.getBus(), binding);
    }

    @Override
    public synchronized List<CcnAddressBinding> getBindings()
    {
        // Returns a copy, so callers may iterate it while bindings are being added.
        return new ArrayList<>(bindings.values());
    }

    @Override
    public synchronized void setServer(CcnAddressBinding binding)
    {
        server = binding;
        // The server and gateway bindings also go into the map, so getBinding and getBindings find
        // them.
        addBinding(binding);
    }

    @Override
    public synchronized CcnAddressBinding getServer()
    {
        return server;
    }

    @Override
    public synchronized void setGateway(CcnAddressBinding binding)
    {
        gateway = binding;
        addBinding(binding);
    }

    @Override
    public synchronized CcnAddressBinding getGateway()
    {
        return gateway;
    }

    @Override
    public String toString()
    {
        // serverElement & 0xFF prints the byte unsigned: element 200, stored as -56, shows as 200.
        return getClass().getSimpleName() + "[" + name + ", server element " + (serverElement & 0xFF) + ", " + getBindings() + "]";
    }
}
