package com.callazo.green.web.hierserver;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.CustomClassLoaderObjectInputStream;
import com.callazo.green.addonsupport.web.auth.ObjectStreamValidator;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Uses input and output streams to communicate WebOperator credentials through serialization.
 */
public class CredentialsCommunicator {

    /**
     * The stream header is written by this constructor, so each call starts a fresh serialization
     * stream the receiver must read with its own ObjectInputStream.
     */
    public void send(@NotNull WebOperator webOperator, @NotNull OutputStream out) throws IOException {
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);

        // Write the operator object to the stream; closing is left to the caller.
        objectOutputStream.writeObject(webOperator);
    }

    /**
     * Throws ClassCastException rather than IOException if the validator lets through an object
     * that is not a WebOperator.
     */
    @NotNull
    public WebOperator receive(@NotNull InputStream in) throws IOException {
        ObjectInputStream objectInputStream = createObjectInputStream(in);

        Object object;
        try {
            // Convert the deserialized object to an operator to return.
            object = objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            // The original ClassNotFoundException is not chained, so its class name is lost.
            throw new IOException("Failed to find matching class for serialized object.");
        }

        return (WebOperator) object;
    }

    /** Creates a validating object stream that resolves classes through the active provider's class loader. */
    private ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
        // Classes resolve against whichever provider is active at call time, so sender and
        // receiver need compatible provider classes.
        WebOperatorProvider activeProvider = Authentication.getActiveProvider();
        ClassLoader providerClassLoader = activeProvider.getClass().getClassLoader();
        return new CustomClassLoaderObjectInputStream(is,
                providerClassLoader,
                new ObjectStreamValidator(WebOperator.class, providerClassLoader));
    }
}
