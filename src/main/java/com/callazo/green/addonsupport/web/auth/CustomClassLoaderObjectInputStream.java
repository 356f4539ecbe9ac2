/*
 * Deserializes objects while asking a class-name predicate before each class is resolved, trying a
 * given class loader first.
 */
package com.callazo.green.addonsupport.web.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.function.Predicate;

public class CustomClassLoaderObjectInputStream extends ObjectInputStream {
	private ClassLoader classLoader;
	private Predicate<String> classNameVerifier;

	public CustomClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader, Predicate<String> classNameVerifier) throws IOException {
		super(in);
		this.classNameVerifier = classNameVerifier;
		this.classLoader = classLoader;
	}

	/**
	 * A rejected name fails as ClassNotFoundException before any loading; an accepted name the
	 * given loader can't load falls back to the default ObjectInputStream resolution.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		final String name = desc.getName();
		if(!classNameVerifier.test(name))
			throw new ClassNotFoundException("Unexpected class '" + name + "'");

		try {
			return classLoader.loadClass(desc.getName());
		} catch (Exception e) {
			return super.resolveClass(desc);
		}
	}
}
