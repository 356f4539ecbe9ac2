package com.callazo.green.addonsupport;

/**
 * Registry through which add-ons share APIs with each other.
 */
public interface SharedApi
{
	/**
	 * Register an implementation for a named, typed api
	 *
	 * @param apiName the name of the api to register
	 * @param apiClass the class of the api
	 * @param api the api implementation to register
	 */
	public <T> void registerApi(String apiName, Class<T> apiClass, T api);

	/**
	 * Register an implementation for an un-named api
	 *
	 * @param apiClass the class of the api
	 * @param api the api implementation to register
	 */
	public <T> void registerApi(Class<T> apiClass, T api);

	/**
	 * Unregister an api for a named api.
	 *
	 * @param apiName the name of the api to unregister
	 * @param apiClass the class of the api
	 */
	public <T> void unregisterApi(String apiName, Class<T> apiClass);

	/**
	 * Unregister an api implementation for an un-named API.
	 *
	 * @param apiClass the class of the api
	 */
	public <T> void unregisterApi(Class<T> apiClass);

	/**
	 * Listen for availability of a named API.
	 *
	 * @param apiName the name of the API
	 * @param apiClass the class of the API
	 * @param listener the listener that will be notified if/when the named API becomes available or is unregistered
	 */
	public <T> void listenForApi(String apiName, Class<T> apiClass, ApiListener<T> listener);

	/**
	 * Listen for availability of a un-named API.
	 *
	 * @param apiClass the class of the API
	 * @param listener the listener that will be notified if/when the API becomes available or is unregistered
	 */
	public <T> void listenForApi(Class<T> apiClass, ApiListener<T> listener);
}
