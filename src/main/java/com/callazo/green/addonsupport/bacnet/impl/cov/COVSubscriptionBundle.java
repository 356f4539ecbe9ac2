/*
 * Dispatches change-of-value notifications to registered handlers. A map links a key of process
 * id, device and monitored object to the items registered under it, and each item pairs a property
 * definition with a handler. Map changes and list copies happen under the map's lock.
 * notifyListeners gathers the handlers whose key and definition match each object and property of
 * a notification, then runs them on a single worker thread. retrieveDefinitionListForObject
 * returns the definitions under a key in the form the notification decoder's callback asks for.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.cov.COVHandler;
import com.callazo.green.addonsupport.bacnet.cov.COVNotification;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * This class takes incoming COV notifications and runs the matching handlers in a thread.
 * Multiple handlers can be registered.
 * <p>
 * The following "keyset" and the property definition must match to call the handler:
 * processId, deviceId, and objectId
 */

public class COVSubscriptionBundle {
	private static final CJTrace trace = new CJTrace(COVSubscriptionBundle.class);
    private final Map<COVSubscriptionKey, List<COVSubscriptionItem>> listOfItems = new HashMap<>();
    /**
     * One thread and a queue of 50 mean notifications are handled one at a time, in submission
     * order. Once 50 tasks are waiting behind the running one, further submits are rejected.
     */
    private final int BLOCKING_QUEUE_CAPACITY = 50;
    private final int NUMBER_OF_THREADS = 1;
    private final LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(BLOCKING_QUEUE_CAPACITY);
    private final ExecutorService executor = new ThreadPoolExecutor(NUMBER_OF_THREADS, NUMBER_OF_THREADS,
            0L, TimeUnit.MILLISECONDS,
            blockingQueue);

    public void addItem(COVSubscriptionItem item) {
        synchronized (listOfItems) {
            // An item whose key and definition are already registered is refused even if its
            // handler differs, so each property of a key has at most one handler.
            List<COVSubscriptionItem> items = findItems(item.key, item.propertyDefinition);
            if (items.size() == 0) { // take the simple way out
                List<COVSubscriptionItem> itemsForKey = listOfItems.get(item.key);
                if (itemsForKey == null) { // none.
                    // The first item is stored as an immutable singleton list, which is why a
                    // second item must replace it with an ArrayList copy before adding.
                    itemsForKey = Collections.singletonList(item); // put in a unmodifiable singleton, we will wind up in unmodifiable array almost always, so optimize for performance
                    listOfItems.put(item.key, itemsForKey);
                } else {
                    if (itemsForKey.size() == 1) { // we need to add... we have been singleton so far, but now we get more.
                        itemsForKey = new ArrayList<>(itemsForKey); // copy list
                        listOfItems.put(item.key, itemsForKey); // and overwrite.
                    }
                    itemsForKey.add(item); // add to array
                }
            } else {
                trace.info("Not adding subscription again. " + item);
            }
        }
    }

    /**
     * Counts items across all keys, not the number of keys.
     */
    public int getListSize() {
        int size = 0;
        for (List<COVSubscriptionItem> value : listOfItems.values()) {
            size = size + value.size();
        }
        return size;
    }


    public void deleteItem(COVSubscriptionItem deleteItem) {
        synchronized (listOfItems) {
            // The match also needs an equal handler. The item found is the stored instance, so
            // contains and remove, which rely on identity because COVSubscriptionItem has no
            // equals of its own, find it.
            COVSubscriptionItem myitem = findItems(deleteItem.key, deleteItem.propertyDefinition).stream().filter(item -> item.handler.equals(deleteItem.handler)).findAny().orElse(null);
            if (myitem != null) {
                List<COVSubscriptionItem> covSubscriptionItems = listOfItems.get(myitem.key);
                if (covSubscriptionItems != null) {
                    // A list of size one may be the immutable singleton, so the whole key is
                    // removed instead of calling remove on the list.
                    if (covSubscriptionItems.size() == 1) {
                        if (covSubscriptionItems.contains(myitem)) {
                            listOfItems.remove(myitem.key);
                        }
                    } else {
                        covSubscriptionItems.remove(myitem);
                        if (covSubscriptionItems.isEmpty())
                            listOfItems.remove(myitem.key);
                    }
                } else trace.info("Did not delete any handler, did not find requested: " + deleteItem);
            }
        }
    }

    private List<COVHandler> getHandlerFor(int processId, BACnetObjectIdentifier targetDevice, BACnetObjectIdentifier monitoredObject, PropertyDefinition definition) {
        List<COVSubscriptionItem> foundItems = findItemsForObject(new COVSubscriptionKey(processId, targetDevice, monitoredObject));
        // Matching relies on PropertyDefinition.equals, not on the numeric identifier.
        return foundItems.stream().filter(item -> item.propertyDefinition.equals(definition)).map(item -> item.handler).collect(Collectors.toList());
    }

    /**
     * Notify all subscribers, execute in threads.
     */
    public void notifyListeners(final COVNotification covNotification) {
        List<COVHandler> collectionHandlers = collectCOVHandler(covNotification);
        if (collectionHandlers.isEmpty())
            return;

        // Handlers run in list order on the worker thread. An exception from one stops the rest
        // for this notification and stays in the Future that submit returns.
        Runnable covEventHandlerRunner = () -> {
            for (COVHandler covhandler : collectionHandlers)
                covhandler.handleNotification(covNotification);
        };
        try {
            executor.submit(covEventHandlerRunner);
        } catch (RejectedExecutionException rejectException) {
            trace.info("COVSubscriptionBundle::notifyListeners unable to process COV event(s)");
        }
    }

    /**
     * A handler registered for several properties that all appear in one notification is added
     * once per property, so it is called that many times.
     */
    private List<COVHandler> collectCOVHandler(COVNotification covNotification) {
        List<COVHandler> covhandlers = new ArrayList<>();
        // we could have multiple objects send in 1 telegram, call them all.
        for (BACnetObjectIdentifier object : covNotification.getResultObjects()) {
            for (PropertyDefinition definition : covNotification.getResultProperties(object)) {
                List<COVHandler> handlers = getHandlerFor(covNotification.getSubscriberProcessIdentifier(), covNotification.getInitiatingDeviceIdentifier(), object, definition);
                covhandlers.addAll(handlers);
                if (handlers.size() == 0) if (trace.general) {
                    trace.info("Did not find a handler for " + covNotification);
                }
            }
        }
        return covhandlers;
    }


    /**
     * Its parameters match RequestedPropertyCallback.getRequestedProperties. The result follows
     * registration order under the key and is empty for an unknown key.
     */
    public List<PropertyDefinition<?>> retrieveDefinitionListForObject(int processId, BACnetObjectIdentifier device, BACnetObjectIdentifier object) {
        List<PropertyDefinition<?>> mylist = new ArrayList<>();

        List<COVSubscriptionItem> items = findItemsForObject(new COVSubscriptionKey(processId, device, object));
        for (COVSubscriptionItem item : items) {
            mylist.add(item.propertyDefinition);
        }
        return mylist;
    }

    private List<COVSubscriptionItem> findItemsForObject(COVSubscriptionKey key) {
        synchronized (listOfItems) {
            // A copy of the list leaves the lock, so callers can iterate it unlocked.
            return new ArrayList<>(listOfItems.getOrDefault(key, Collections.emptyList()));
        }
    }

    /**
     * Takes the same lock that findItemsForObject takes. Java monitors are reentrant, so the
     * nested call does not block.
     */
    private List<COVSubscriptionItem> findItems(COVSubscriptionKey key, PropertyDefinition definition) {
        synchronized (listOfItems) {
            List<COVSubscriptionItem> foundItems = findItemsForObject(key);
            return foundItems.stream().filter(i -> i.propertyDefinition.equals(definition)).collect(Collectors.toList());
        }
    }

    /**
     * Equality and hashing use all three fields, so keys built separately for the same process,
     * device and object reach the same map entry.
     */
    public static class COVSubscriptionKey {
        private final int processId;
        private final BACnetObjectIdentifier targetDevice;
        private final BACnetObjectIdentifier monitoredObject;

        public COVSubscriptionKey(int processId, BACnetObjectIdentifier targetDevice, BACnetObjectIdentifier monitoredObject) {
            this.processId = processId;
            this.targetDevice = targetDevice;
            this.monitoredObject = monitoredObject;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            COVSubscriptionKey that = (COVSubscriptionKey) o;
            return processId == that.processId && targetDevice.equals(that.targetDevice) && monitoredObject.equals(that.monitoredObject);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processId, targetDevice, monitoredObject);
        }
    }

    public static class COVSubscriptionItem<P extends BACnetAny> {
        COVSubscriptionKey key;
        PropertyDefinition<P> propertyDefinition;
        COVHandler handler;

        public COVSubscriptionItem(int processId, BACnetObjectIdentifier targetDevice, BACnetObjectIdentifier monitoredObject, PropertyDefinition<P> definition, COVHandler handler) {
            key = new COVSubscriptionKey(processId, targetDevice, monitoredObject);
            this.propertyDefinition = definition;
            this.handler = handler;
        }

        @Override
        public String toString() {
            return "COVSubscriptionItem: ProcessId: " + key.processId + " Device: " + key.targetDevice + " Object: " + key.monitoredObject +
                    " Definition: " + propertyDefinition + " Handler: " + handler;
        }
    }
}
