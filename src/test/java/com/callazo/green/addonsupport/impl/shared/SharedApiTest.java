/*
 * Compiles small add-ons at run time into separate URLClassLoaders, so each holds its own copy of
 * a demo interface, then drives SharedApiImpl with them. A listener registered for the consumer's
 * interface must hear nothing of the provider's registration until setStarted(true). It then
 * receives an object that is an instance of the consumer's type and forwards calls to the
 * provider's implementation, and unregistering notifies it once more. The second test shows that
 * an interface returned by a shared method arrives as the consumer's own nested type, with the
 * consumer's loader set as the thread's context class loader during the call.
 */
package com.callazo.green.addonsupport.impl.shared;

import com.callazo.green.addonsupport.ApiListener;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Two add-ons, each with its own copy of an API interface, share one implementation. */
class SharedApiTest {
    @TempDir
    Path tmp;

    /**
     * Writes each name and source pair as demo/<name>.java, compiles them all into a folder named
     * after the add-on, and returns a loader for that folder. sources alternates class name and
     * source text, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private ClassLoader addOn(String name, String... sources) throws Exception {
        Path src = tmp.resolve(name + "-src");
        Path out = tmp.resolve(name);
        Files.createDirectories(src.resolve("demo"));
        Files.createDirectories(out);
        List<String> args = new ArrayList<>(List.of("-d", out.toString()));
        for (int i = 0; i < sources.length; i += 2) {
            Path f = src.resolve("demo/" + sources[i] + ".java");
            Files.writeString(f, sources[i + 1]);
            args.add(f.toString());
        }
        // getSystemJavaCompiler returns null on a runtime without javac, so these tests need a
        // JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // run returns 0 on success; the nulls send compiler messages to the standard streams.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
        // The parent is the test's own loader, so both add-ons see ApiListener and the platform
        // classes but never each other's demo classes.
        return new URLClassLoader(new URL[]{out.toUri().toURL()}, getClass().getClassLoader());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void consumerCallsProviderAcrossClassLoaders() throws Exception {
        String api = "package demo; public interface Greeter { String greet(String name); }";
        ClassLoader provider = addOn("provider", "Greeter", api,
                "GreeterImpl", "package demo; public class GreeterImpl implements Greeter {"
                        + " public String greet(String name) { return \"hello \" + name; } }");
        // The consumer compiles only the interface, from the same source text, and has no
        // implementation of its own.
        ClassLoader consumer = addOn("consumer", "Greeter", api);
        Class providerApi = provider.loadClass("demo.Greeter");
        Class consumerApi = consumer.loadClass("demo.Greeter");
        // Same name, different loaders, hence distinct Class objects; a plain cast between them
        // fails.
        assertNotSame(providerApi, consumerApi);

        SharedApiImpl shared = new SharedApiImpl();
        List<Object> seen = new ArrayList<>();
        shared.listenForApi(consumerApi, new ApiListener() {
            public void apiRegistered(Object api) { seen.add(api); }
            public void apiUnregistering(Object api) { seen.add("gone"); }
        });
        // Registered under the provider's Class, yet the test expects the listener keyed by the
        // consumer's distinct Class to receive it.
        shared.registerApi(providerApi, provider.loadClass("demo.GreeterImpl").getConstructor().newInstance());
        assertTrue(seen.isEmpty(), "listeners wait for the start");

        shared.setStarted(true);
        assertEquals(1, seen.size());
        Object greeter = seen.get(0);
        // GreeterImpl implements only the provider's Greeter, so passing this shows the delivered
        // object is not the provider's instance itself but one typed for the consumer.
        assertTrue(consumerApi.isInstance(greeter));
        // Reflection is needed because the test's own loader cannot see demo.Greeter.
        Method greet = consumerApi.getMethod("greet", String.class);
        assertEquals("hello bob", greet.invoke(greeter, "bob"));

        shared.unregisterApi(providerApi);
        // apiUnregistering adds the marker, and the size check below shows it fired exactly once.
        assertEquals("gone", seen.get(1));
        assertEquals(2, seen.size());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aReturnedNestedInterfaceReachesTheConsumerAsItsOwnType() throws Exception {
        String api = "package demo; public interface Shop { interface Clerk { String serve(String name); } Clerk clerk(); }";
        ClassLoader provider = addOn("provider", "Shop", api,
                "ShopImpl", "package demo; public class ShopImpl implements Shop {"
                        + " public Clerk clerk() { return new Desk(); }"
                        + " public static class Desk implements Clerk { public String serve(String name) { return \"served \" + name; } } }");
        ClassLoader consumer = addOn("consumer", "Shop", api);
        Class consumerApi = consumer.loadClass("demo.Shop");
        // Shop$Clerk is the binary name of the nested interface Clerk.
        Class consumerClerk = consumer.loadClass("demo.Shop$Clerk");

        SharedApiImpl shared = new SharedApiImpl();
        List<Object> seen = new ArrayList<>();
        shared.listenForApi(consumerApi, new ApiListener() {
            public void apiRegistered(Object api) { seen.add(api); }
            public void apiUnregistering(Object api) { }
        });
        Class providerApi = provider.loadClass("demo.Shop");
        shared.registerApi(providerApi, provider.loadClass("demo.ShopImpl").getConstructor().newInstance());
        // Here registration comes before the start, so the listener receives the API during
        // setStarted.
        shared.setStarted(true);

        // the consumer add-on calls on its own thread context class loader
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(consumer);
        try {
            Object clerk = consumerApi.getMethod("clerk").invoke(seen.get(0));
            // Desk implements the provider's Clerk, so this passes only if the returned object is
            // presented as the consumer's Clerk.
            assertTrue(consumerClerk.isInstance(clerk));
            assertEquals("served bob", consumerClerk.getMethod("serve", String.class).invoke(clerk, "bob"));
        } finally {
            // Restored in finally so later code on this thread keeps its original loader.
            thread.setContextClassLoader(old);
        }
    }
}
