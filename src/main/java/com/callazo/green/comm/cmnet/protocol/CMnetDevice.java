package com.callazo.green.comm.cmnet.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local CMnet station of a protocol stack: its address book (which data link address reaches
 * the station of a site and gateway) and the open transactions, found by the address of the
 * station they talk to.
 */
public class CMnetDevice
{
    private final int station;
    private final Map<Long, CMnetAddressBinding> addressBook = new ConcurrentHashMap<Long, CMnetAddressBinding>();
    private final Map<CMnetAddress, TransactionHandler> transactions = new ConcurrentHashMap<CMnetAddress, TransactionHandler>();

    public CMnetDevice(int station)
    {
        this.station = station;
    }

    public int getStation()
    {
        return station;
    }

    private static Long key(int site, int gateway)
    {
        // The site goes in the high 32 bits and the gateway in the low 32, and the mask stops a
        // negative gateway from filling the site bits. Site 1 with gateway 2 gives
        // 0x0000000100000002, and with gateway -1 gives 0x00000001FFFFFFFF.
        return Long.valueOf(((long) site << 32) | (gateway & 0xFFFFFFFFL));
    }

    /**
     * Records (or replaces) the address of the station of a site and gateway.
     */
    public void addBinding(int site, int gateway, String netId, byte[] mac)
    {
        addressBook.put(key(site, gateway), new CMnetAddressBinding(site, gateway, new CMnetAddress(netId, mac)));
    }

    /**
     * @return the binding of the site and gateway
     * @throws CMnetException BINDING_NOT_FOUND when there is none
     */
    public CMnetAddressBinding getBinding(int site, int gateway) throws CMnetException
    {
        CMnetAddressBinding binding = addressBook.get(key(site, gateway));
        if (binding == null)
            throw new CMnetException(CMnetException.BINDING_NOT_FOUND, site, gateway, -1, -1);
        return binding;
    }

    /**
     * @return the binding of the gateway whose station is at the address (the site is that of
     * the station), or null when there is none
     */
    public CMnetAddressBinding getBinding(int gateway, CMnetAddress address)
    {
        if (address == null)
            return null;
        // This is a linear scan. If several bindings match, which one is returned depends on the
        // map's iteration order.
        for (CMnetAddressBinding binding : addressBook.values())
        {
            if (binding.getGateway() == gateway && address.equals(binding.getAddress()))
                return binding;
        }
        return null;
    }

    /**
     * @return one line per binding of the address book, for display
     */
    public List<String> enumAddressBook()
    {
        List<String> list = new ArrayList<String>(addressBook.size());
        for (CMnetAddressBinding binding : addressBook.values())
            list.add(binding.toString());
        return list;
    }

    public List<CMnetAddressBinding> getBindings()
    {
        return new ArrayList<CMnetAddressBinding>(addressBook.values());
    }

    public void clearAddressBook()
    {
        addressBook.clear();
    }

    /**
     * Opens the transaction with the station at the address; one at a time per station.
     */
    public TransactionHandler startTransaction(CMnetAddress address)
    {
        TransactionHandler th = new TransactionHandler(address);
        // Replaces any open transaction with the same station, and findMyTransaction no longer
        // finds the replaced handler.
        transactions.put(address, th);
        return th;
    }

    public void endTransaction(TransactionHandler th)
    {
        // Removes the entry only while it still maps to this handler, so ending a replaced
        // transaction leaves the newer one open.
        transactions.remove(th.getAddress(), th);
    }

    /**
     * @return the open transaction with the station at the address, or null
     */
    public TransactionHandler findMyTransaction(CMnetAddress address)
    {
        // The null check is needed because a ConcurrentHashMap throws on a null key.
        return address == null ? null : transactions.get(address);
    }
}
