package com.callazo.viewbuilder.config;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * This has Spring logic and data and should be treated as if this is the only
 * class in ViewBuilder that can safely use SpringFramework related logic.
 * <br>
 * Other areas may use it, but usage outside this class should be temporary and avoided when possible.
 */
public class ViewBuilderSpringContext {

    /**
     * Stays null until initializeWith is called, and again after close; every access first goes
     * through checkHasContext.
     */
    private AnnotationConfigApplicationContext springContext;
    private Boolean registered = Boolean.FALSE;

    /**
     * Set the context with the service that manages the SpringFramework
     *
     * @param springContext the service from Application main or design unit testing
     */
    public void initializeWith(AnnotationConfigApplicationContext springContext) {
        // Ignored once registration has happened, so a registered context cannot be swapped
        // without calling close first.
        if( !registered )
            this.springContext = springContext;
    }

    /**
     * Should be called before use of the Context itself ... don't worry about nesting,
     * as the actual registration will happen only once.
     */
    public void registerConfiguration() {
        // Guard makes repeated calls harmless; refresh must follow register or the beans are
        // unusable, and on a context that does not allow a second refresh it may be called only
        // once.
        if( !registered ) {
            // Throws NullPointerException if initializeWith was never called, because this path
            // skips checkHasContext.
            springContext.register(ViewBuilderSpringConfig.class);
            springContext.refresh();
            registered = Boolean.TRUE;
        }
    }

    /**
     * Register the Bean explicitly ... this occurs when a value outside of Spring needs to be available inside.
     * <p>
     * Note: if a bean with this name is already registered, nothing is changed. If you want a new one made,
     * then close the context and then re-create this Spring Context before re-registering the Bean
     *
     * @param name   the name the bean should be known by
     * @param object the instance that should be the singleton
     */
    public void registerLegacySpringSingleton(String name, Object object) {
        checkHasContext();
        // The first registration under a name wins; later objects with the same name are silently
        // dropped.
        if( !springContext.getBeanFactory().containsBean(name) ) {
            springContext.getBeanFactory().registerSingleton(name, object);
        }
    }

    /**
     * Retrieve the bean from the Context
     *
     * @param name  name of the bean
     * @param clazz the expected class of the Bean
     * @param <T>   that typed Object to be returned
     * @return a reference to the bean
     */
    public <T> T getBean(String name, Class<T> clazz) {
        checkHasContext();
        return springContext.getBean(name, clazz);
    }

    /**
     * Retrieve the bean from the Context
     *
     * @param clazz the Class which should have a registered instance already
     * @param <T>   the Object to return
     * @return a reference to the bean
     */
    public <T> T getBean(Class<T> clazz) {
        checkHasContext();
        return springContext.getBean(clazz);
    }

    /**
     * Should be called at the proper end state of the application, to cleanly
     * close the Spring Framework service used to resolve injected dependencies.
     */
    public void close() {
        checkHasContext();
        springContext.close();
        // Clearing the context and the flag lets initializeWith and registerConfiguration run
        // again with a new context.
        springContext = null;
        registered = Boolean.FALSE;
    }

    private void checkHasContext() {
        if( null == springContext )
            throw new RuntimeException("Please Initialize and Register the Spring Config before trying to use it.");
    }
}
