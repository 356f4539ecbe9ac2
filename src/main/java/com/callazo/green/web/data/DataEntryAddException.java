package com.callazo.green.web.data;

import com.callazo.green.web.util.NotifyUserException;

/**
 * Exception thrown when an error occurs when adding an entry in a DataAccessLayer.
 */
public class DataEntryAddException extends NotifyUserException {

	/** Creates a new add exception with the given key to be looked up in the resource bundle */
	public DataEntryAddException(String key) {
		// The key is resolved later against the resource bundle, so it must exist there.
		super(key);
	}

	/**
	 * Creates a new add exception with the given key to be looked up in the resource bundle and the given parameters. The resource bundle will
	 * be used to lookup the message for the user
	 * 
	 * @param key
	 *            the key for the message in the resource bundle.
	 * @param params
	 *            the parameters to use when formatting the message
	 */
	public DataEntryAddException(String key, Object[] params) {
		super(key, params);
	}

	/**
	 * Creates a new add exception with the given key to be looked up in the resource bundle and the given parameters. The resource bundle will
	 * be used to lookup the message for the user.
	 * 
	 * @param key
	 *            the key for the message in the resource bundle.
	 * @param params
	 *            the parameters to use when formatting the message
	 * @param resource
	 *            the resource to use in conjunction with the key when looking up the message resource bundle for the user.
	 */
	public DataEntryAddException(String key, Object[] params, String resource) {
		super(key, params, resource);
	}

}
