package com.googlecode.transloader.clone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Stand-in for the Transloader library's serialization cloning: writes a serializable object and
 * reads it back resolving its classes in the target class loader.
 */
public final class SerializationCloningStrategy implements CloningStrategy {
    public Object cloneObjectUsingClassLoader(Object original, final ClassLoader targetClassLoader) throws Exception {
        if (original == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(original);
        }
        try (ObjectInputStream in = new TargetLoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), targetClassLoader)) {
            return in.readObject();
        }
    }

    private static final class TargetLoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader classLoader;

        TargetLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, classLoader);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
