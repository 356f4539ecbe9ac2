/*
 * Key-value store that filters and exception mappers read and write within one request.
 */
package com.callazo.green.restfoundation.context;

public interface RestContext<T>
{
    T get(String key);
    void put(String key, T value);
}
