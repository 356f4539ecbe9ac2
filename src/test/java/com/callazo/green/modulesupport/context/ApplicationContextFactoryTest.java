/*
 * Registers a module context descriptor whose config class defines a singleton bean and a
 * prototype bean with constructor arguments, then fetches beans through the static
 * ApplicationContextFactory. The registration in the before-all method must come before any
 * getBean call. closeAll in the after-all method releases the contexts the factory holds across
 * the class's tests.
 */
package com.callazo.green.modulesupport.context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApplicationContextFactoryTest {
    /**
     * Both bean methods return this type; text records how each instance was built.
     */
    public static class Greeting {
        final String text;

        public Greeting(String text) {
            this.text = text;
        }
    }

    @Configuration
    public static class GreetingConfig {
        @Bean
        public Greeting plainGreeting() {
            return new Greeting("hello");
        }

        /**
         * Prototype scope gives a new instance on every lookup, so the arguments passed at lookup
         * time are used each time.
         */
        @Bean
        @Scope(BeanDefinition.SCOPE_PROTOTYPE)
        public Greeting greetingFor(String name, Integer times) {
            // With times 2 this gives two copies of "hi " plus the name joined by a space; times 0
            // gives an empty text, and a negative count makes nCopies throw
            // IllegalArgumentException.
            return new Greeting(String.join(" ", java.util.Collections.nCopies(times, "hi " + name)));
        }
    }

    public static class GreetingContext implements ModuleContextDescriptor {
        /**
         * The package lets the factory find this context when a caller passes a package to
         * getBean.
         */
        public Package getPackage() {
            return GreetingContext.class.getPackage();
        }

        public Class<?>[] getConfigClasses() {
            return new Class<?>[]{GreetingConfig.class};
        }
    }

    @BeforeAll
    static void register() {
        ApplicationContextFactory.register(new GreetingContext());
    }

    @AfterAll
    static void close() {
        ApplicationContextFactory.closeAll();
    }

    @Test
    void beansByNameTakeTheirArgumentsFromTheCaller() {
        // The extra arguments reach greetingFor in order: name first, then times.
        Greeting twice = ApplicationContextFactory.getBean(Greeting.class, "greetingFor", "Ann", 2);
        assertEquals("hi Ann hi Ann", twice.text);
        assertNotSame(twice, ApplicationContextFactory.getBean(Greeting.class, "greetingFor", "Ann", 2));

        Greeting plain = ApplicationContextFactory.getBean(Greeting.class, "plainGreeting");
        // The lookup by package returns the same singleton instance as the lookup without one.
        assertSame(plain, ApplicationContextFactory.getBean(Greeting.class.getPackage(), Greeting.class, "plainGreeting"));
        assertEquals("hello", plain.text);
    }

    @Test
    void unknownBeanNameIsReported() {
        // An unknown bean name surfaces as Spring's NoSuchBeanDefinitionException itself.
        assertThrows(NoSuchBeanDefinitionException.class,
                () -> ApplicationContextFactory.getBean(Greeting.class, "noSuchGreeting"));
    }
}
