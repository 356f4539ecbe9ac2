package com.callazo.green.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread safe list of listeners. Notifying code takes a snapshot ({@link #getListeners()}) and
 * calls each (or iterates, which also works on a snapshot); listeners may add or remove
 * themselves meanwhile.
 * <p>
 * A list made with the listener interface can also give a {@link #sender()}: a proxy of that
 * interface that calls every listener in turn. The results of the last call the current thread
 * made through the sender are returned by {@link #collectList}.
 */
public class ListenerList<T> implements Iterable<T>
{
    /**
     * Copy-on-write, so iteration works on a snapshot and listeners may add or remove themselves
     * during a notification. Each change copies the array.
     */
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();
    private final Class<T> listenerType;
    /**
     * Per thread, so sender calls made at once from different threads do not mix their results.
     */
    private final ThreadLocal<List<Object>> lastResults = new ThreadLocal<List<Object>>();
    /**
     * Made once, under the lock of sender(); every caller gets the same proxy.
     */
    private T sender;

    public ListenerList()
    {
        this(null);
    }

    public ListenerList(Class<T> listenerType)
    {
        this.listenerType = listenerType;
    }

    public void add(T listener)
    {
        listeners.add(listener);
    }

    /** Adds the listener unless it is in the list already; true if it was added. */
    public boolean addIfNew(T listener)
    {
        return listeners.addIfAbsent(listener);
    }

    /** true if the listener was in the list. */
    public boolean remove(T listener)
    {
        return listeners.remove(listener);
    }

    public void clear()
    {
        listeners.clear();
    }

    public int size()
    {
        return listeners.size();
    }

    public boolean isEmpty()
    {
        return listeners.isEmpty();
    }

    public boolean contains(T listener)
    {
        return listeners.contains(listener);
    }

    /** A snapshot of the listeners, in the order added. */
    public Object[] getListeners()
    {
        return listeners.toArray();
    }

    /** Iterates over a snapshot of the listeners, in the order added. */
    public Iterator<T> iterator()
    {
        // The copy-on-write list's iterator already works on a snapshot; the wrapper makes the
        // iterator's remove throw UnsupportedOperationException.
        return Collections.unmodifiableList(listeners).iterator();
    }

    /** A snapshot of the listeners, in the order added. */
    public List<T> asList()
    {
        return Collections.unmodifiableList(new ArrayList<T>(listeners));
    }

    /**
     * A proxy of the listener interface that calls the method on every listener, in order. A
     * listener's exception stops the call and reaches the caller. The proxy returns the first
     * listener's result (or the type's default when there are no listeners); all results are
     * kept for {@link #collectList}.
     *
     * @throws IllegalStateException if the list was made without the listener interface
     */
    @SuppressWarnings("unchecked")
    public synchronized T sender()
    {
        if (listenerType == null)
            throw new IllegalStateException("ListenerList made without a listener type has no sender");
        if (sender == null)
        {
            InvocationHandler handler = new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    // equals, hashCode and toString on the proxy are answered by this ListenerList
                    // and never passed to the listeners.
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(ListenerList.this, args);
                    List<Object> results = new ArrayList<Object>();
                    for (T listener : listeners)
                    {
                        try
                        {
                            results.add(method.invoke(listener, args));
                        }
                        catch (InvocationTargetException e)
                        {
                            // The results of the listeners before the failing one stay available
                            // to collectList; the listeners after it are not called.
                            lastResults.set(results);
                            // The listener's own exception is rethrown, not the
                            // InvocationTargetException. A checked exception the interface method
                            // does not declare reaches the caller as an
                            // UndeclaredThrowableException.
                            throw e.getCause();
                        }
                    }
                    lastResults.set(results);
                    if (!results.isEmpty())
                        return results.get(0);
                    // A proxy method with a primitive return type must not return null; a null
                    // would throw a NullPointerException in the caller.
                    return defaultValue(method.getReturnType());
                }
            };
            sender = (T) Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType}, handler);
        }
        return sender;
    }

    /**
     * The results every listener gave for the last call this thread made through the
     * {@link #sender()}, in listener order. The argument is that call's own result, so a call
     * reads <code>list.collectList(list.sender().method(...))</code>.
     */
    @SuppressWarnings("unchecked")
    public <R> List<R> collectList(R resultOfSenderCall)
    {
        List<Object> results = lastResults.get();
        // Removed once read, so a second collectList without a new sender call gives an empty
        // list. The argument itself is not used.
        lastResults.remove();
        return results == null ? new ArrayList<R>() : (List<R>) results;
    }

    private static Object defaultValue(Class<?> type)
    {
        // Reference types and void take null; each primitive takes its zero, boxed.
        if (!type.isPrimitive() || type == void.class)
            return null;
        if (type == boolean.class)
            return Boolean.FALSE;
        if (type == char.class)
            return (char) 0;
        if (type == byte.class)
            return (byte) 0;
        if (type == short.class)
            return (short) 0;
        if (type == int.class)
            return 0;
        if (type == long.class)
            return 0L;
        if (type == float.class)
            return 0f;
        return 0d;
    }
}
