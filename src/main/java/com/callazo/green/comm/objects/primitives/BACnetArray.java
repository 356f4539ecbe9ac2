/*
 * Holds an ordered list of encodables of one kind and creates new elements through a supplier,
 * both to pre-fill the array and to receive decoded items. The whole array is written between an
 * opening and a closing tag carrying its context. encodeIndex and decodeIndex add one-based
 * element access, where index 0 stands for the element count.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BACnetArray<T extends Encodable> extends AbstractEncodable {
    Supplier<T> itemCreator;
    private List<T> items = new ArrayList<>();

    /**
     * Starts with no items and no creator; setItemCreator must be called before createItem,
     * decodeProperty or a resize through decodeIndex.
     */
    public BACnetArray() {
        setItemCreator(0, itemCreator);
    }

    protected BACnetArray(int context, boolean writable) {
        super(context, writable);
    }

    public BACnetArray(int items, @NotNull Supplier<T> itemCreator) {
        setItemCreator(items, itemCreator);
    }

    public BACnetArray(int context, boolean writable, int items, @NotNull Supplier<T> itemCreator) {
        super(context, writable);
        setItemCreator(items, itemCreator);
    }

    protected Supplier<T> getItemCreator() {
        return itemCreator;
    }

    protected void setItemCreator(Supplier<T> itemCreator) {
        this.itemCreator = itemCreator;
    }

    /**
     * Sets the creator and appends that many new items: items 3 gives three fresh elements, and 0
     * or a negative count gives none.
     */
    protected void setItemCreator(int items, Supplier<T> itemCreator) {
        this.itemCreator = itemCreator;
        for (int i=0; i<items; i++) {
            createItem();
        }
    }

    public T createItem() {
        T item = itemCreator.get();
        items.add(item);
        return item;
    }

    public void removeItem(T item) {
        // Removes the first element equal to item, by List.remove(Object); nothing happens if it
        // is absent.
        getItems().remove(item);
    }

    public List<T> getItems() {
        // Returns the live list, so changes made through it change the array.
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeOpen(getContext());
        for (Encodable item : items) {
            item.encodeProperty(buf);
        }
        buf.encodeClose(getContext());
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        // Items are collected into a new list and swapped in only after the closing tag is read,
        // so a decode error leaves the old items in place.
        List<T> decodedItems = new ArrayList<>();
        buf.decodeOpen(getContext());
        // Reading stops at the closing tag for this context or at the end of the buffer.
        while (buf.hasMore() && !buf.isClose(context)) {
            T item = itemCreator.get();
            item.decodeProperty(buf);
            decodedItems.add(item);
        }
        buf.decodeClose(getContext());
        items = decodedItems;
    }

    // index -1 means the whole array, 0 the array size
    public void encodeIndex(int index, ASNBuffer buf) throws CommException {
        if (index == -1) {
            encodeProperty(buf);
        } else if (index == 0) {
            buf.encodeUnsigned(-1, items.size());
        } else {
            // Indexes are one-based: index 3 reads items.get(2). Any index above the size, or
            // below -1, fails the range check.
            int realIndex = getRealIndex(index);
            if (realIndex < 0 || realIndex >= items.size()) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
            }
            items.get(realIndex).encodeProperty(buf);
        }
    }

    public void decodeIndex(int index, ASNBuffer buf) throws CommException {
        if (index == -1) {
            decodeProperty(buf);
        } else if (index == 0) {
            int size = buf.decodeUnsigned(-1);
            // Resizing trims from the end or appends new elements from the creator: size 3 set to
            // 5 adds two default items, and set to 1 drops the last two.
            while (items.size() > size) {
                items.remove(items.size() - 1);
            }
            while (items.size() < size) {
                items.add(itemCreator.get());
            }
        } else {
            int realIndex = getRealIndex(index);
            if (realIndex < 0 || realIndex >= items.size()) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
            }
            // The slot gets a freshly created and decoded item rather than the old one being
            // decoded in place.
            T item = itemCreator.get();
            item.decodeProperty(buf);
            items.set(realIndex, item);
        }
    }

    private int getRealIndex(int index) {
        return index-1;
    }

    @Override
    public String toString() {
        return "ARRAY:["+ StringUtils.join(items,",")+"]";
    }
}
