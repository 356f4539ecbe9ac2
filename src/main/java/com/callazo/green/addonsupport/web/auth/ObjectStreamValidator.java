package com.callazo.green.addonsupport.web.auth;

import java.util.function.Predicate;

/**
 * A {@link Predicate} of class names that expects the first class loaded to be assignable to
 * the <code>expectedFirstObjectClass</code>. Every later class gets the result of that first check.
 */
public class ObjectStreamValidator implements Predicate<String> {
	private ClassLoader providerClassLoader;
	/**
	 * Holds state for one stream only; reusing an instance would skip the first-class check.
	 */
	private boolean isFirstClass = true;
	private boolean successful = true;
	private Class<?> expectedFirstObjectClass;

	public ObjectStreamValidator(Class<?> expectedFirstObjectClass, ClassLoader providerClassLoader) {
		this.expectedFirstObjectClass = expectedFirstObjectClass;
		this.providerClassLoader = providerClassLoader;
	}

	/**
	 * See if <code>className</code> is allowed. On the first call, the class is loaded with the provider
	 * class loader and this method returns <code>false</code> when it cannot be loaded or is not assignable
	 * to the <code>expectedFirstObjectClass</code> provided at construction time.
	 * <p>
	 * After that, this method returns the result of the first check.
	 *
	 * @param className The class name of the next class about to be loaded.
	 * @return True if this class load operation is allowed.
	 */
	@Override
	public boolean test(String className) {
		// Every later class inherits the first result, so after a rejection the rest of the stream
		// is refused too.
		if (!isFirstClass) return successful;
		isFirstClass = false;
		try {
			// Loading the class runs its static initialisers before the type check.
			final Class<?> firstClassLoaded = providerClassLoader.loadClass(className);
			successful = expectedFirstObjectClass.isAssignableFrom(firstClassLoaded);
		} catch (ClassNotFoundException e) {
			successful = false;
		}
		return successful;
	}
}
