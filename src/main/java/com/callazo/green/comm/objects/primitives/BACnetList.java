/*
 * Holds a variable-length list of encodable items and adds per-element access on top of the array
 * base type, which it builds with an initial size of 0. Element reads and writes go through
 * encodeIndex and decodeIndex. An index of -1 falls back to the whole-list property methods, and
 * any other index addresses one stored item.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommException;

import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 *  BACnetList
 *  -- BACnetArray that allows index operations.
 *   An index of -1 reads or writes the whole list as a single property value.
 * @param <T> Type of the elements in the list.
 */
public class BACnetList<T extends Encodable> extends BACnetArray<T>
{
    public BACnetList(@NotNull Supplier<T> itemCreator)
    {
        super(0, itemCreator);
    }

    public BACnetList(int context, boolean writable, @NotNull Supplier<T> itemCreator)
    {
        super(context, writable, 0, itemCreator);
    }

    @Override
    public void encodeIndex(int index, ASNBuffer buf) throws CommException
    {
        if(index == -1)
            encodeProperty(buf);
        else
        {
            // Indexes at or past the current size are rejected as a BACnet property error and the
            // list is not grown; with 3 items, index 3 fails.
            if(index >= getItems().size())
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
            getItems().get(index).encodeProperty(buf);
        }
    }

    @Override
    public void decodeIndex(int index, ASNBuffer buf) throws CommException
    {
        if(index == -1)
            decodeProperty(buf);
        else
        {
            if(index >= getItems().size())
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");

            // A fresh item from the supplier is decoded and then replaces the slot, so the object
            // that was at that index is not modified in place.
            T item = itemCreator.get();
            item.decodeProperty(buf);
            getItems().set(index, item);
        }
    }

    @Override
    public String toString()
    {
        return "LIST:("+StringUtils.join(getItems(), ",")+")";
    }
}
