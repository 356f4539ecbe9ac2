/*
 * Stores the WebOperator held by a CJPrincipal as a Java-serialized file named by an id under one
 * directory, and rebuilds a CJPrincipal from such a file. getPrincipalPath keeps each file
 * strictly inside that directory. Reading goes through CustomClassLoaderObjectInputStream with the
 * active provider's class loader and a fresh ObjectStreamValidator, so the first class in the
 * stream must be a WebOperator that provider can load. Save failures are logged; load failures
 * give null.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.common.CJProduct;
import com.callazo.green.directaccess.OperatorInternal;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This utility class provides support for serializing objects (i.e., {@link WebOperator})
 * returned by an authenticator.
 * <p>
 * Those who want to provide a serialized {@link WebOperator} are responsible for marking their
 * object as {@link java.io.Serializable}.
 *
 * @see CJPrincipal
 */
public class CJPrincipalSerializer {
	private final Path outputPath;

	public CJPrincipalSerializer(@NotNull Path outputPath) {
		this.outputPath = outputPath;
	}

	public CJPrincipalSerializer(@NotNull File outputPath) {
		this(outputPath.toPath());
	}

	public void savePrincipal(@NotNull String id, @NotNull CJPrincipal principal) {
		// Operators that are not Serializable are not written, so loadPrincipal later returns null
		// for that id.
		if(principal.getWebOperator() instanceof Serializable) {
			try (OutputStream os = Files.newOutputStream(getPrincipalPath(id))) {
				final ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
				objectOutputStream.writeObject(principal.getWebOperator());
			} catch (IOException | IllegalArgumentException e) {
				CJProduct.logFault("Error serializing web operator", e);
			}
		}
	}

	@Nullable
	public CJPrincipal loadPrincipal(String id) {
		final Path filePath;
		try {
			filePath = getPrincipalPath(id);
		} catch (IllegalArgumentException e) {
			return null;
		}

		if (Files.exists(filePath)) {
			try (InputStream is = Files.newInputStream(filePath)) {
				final ObjectInputStream objectInputStream = createObjectInputStream(is);
				final Object operator = objectInputStream.readObject();

				// An OperatorInternal supplies its own core operator; any other object is cast to
				// the access Operator and wrapped in an OperatorAdapter, and the deserialized
				// object stays the principal's web operator.
				if (operator instanceof OperatorInternal)
					return new CJPrincipal(((OperatorInternal) operator).getCoreOperator(), operator);
				else
					return new CJPrincipal(new OperatorAdapter((Operator) operator), operator);
			} catch (IOException | ClassNotFoundException ignored) {
			}
		}

		return null;
	}

	@SuppressWarnings("WeakerAccess")
	public Path getPrincipalPath(String id) {
		final Path path = outputPath.resolve(id);
		final Path base = outputPath.toAbsolutePath().normalize();
		final Path resolved = path.toAbsolutePath().normalize();
		// Example with outputPath /data/p: id "abc" gives /data/p/abc and is accepted; "../x"
		// normalizes to /data/x and is rejected; "" or "." equals the base and is rejected.
		if (!resolved.startsWith(base) || resolved.equals(base)) {
			throw new IllegalArgumentException("Invalid principal id");
		}
		return path;
	}

	private ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
		// A new validator per stream, since the validator decides on the first class it sees and
		// reuses that answer.
		final WebOperatorProvider activeProvider = Authentication.getActiveProvider();
		final ClassLoader providerClassLoader = activeProvider.getClass().getClassLoader();
		return new CustomClassLoaderObjectInputStream(is, providerClassLoader, new ObjectStreamValidator(WebOperator.class, providerClassLoader));
	}
}
