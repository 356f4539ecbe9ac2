/*
 * Gives each call a distinct proxy Class: a new class loader every time stops Proxy.getProxyClass
 * from reusing a cached class.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import java.lang.reflect.Proxy;

public class ControlIdentifierClassFactory {
	public Class create() {
		 return Proxy.getProxyClass(new DummyClassLoader(), new Class[]{DummyInterface.class});
	}

	private class DummyClassLoader extends ClassLoader {
		public DummyClassLoader() {
			super(DummyClassLoader.class.getClassLoader());
		}
	}

	public interface DummyInterface {

	}
}
