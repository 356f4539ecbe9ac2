package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.Match;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * This class contains a number of methods for creating commonly used aspect acceptors.
 */
public class Acceptors {

    /**
     * One shared instance that accepts every aspect. The unchecked cast in acceptAll is sound
     * because accept ignores its argument and always returns true.
     */
    private static final AspectAcceptor<?> ALL_ACCEPTOR =
            new AspectAcceptor<Aspect>() {
                public boolean accept(Aspect item) {
                    return true;
                }
            };

    /**
     * Utility holder of static factories only, so it is never instantiated.
     */
    private Acceptors() {}

    /**
     * Obtains a AspectAcceptor that accepts an <i>aspect</i> to be a member of the aspect filter list.
     *
     * @param <T> the specific aspect type.
     * @return a AspectAcceptor that will accept any <i>aspect</i> passed to it.
     */
    @NotNull
    public static <T extends Aspect> AspectAcceptor<T> acceptAll() {
        //noinspection unchecked
        return (AspectAcceptor<T>) ALL_ACCEPTOR;
    }

    /**
     * Obtains an AspectAcceptor that accepts enabled trend source aspects.
     *
     * @return a TrendSource aspect acceptor that accepts enabled trend source.
     */
    @NotNull
    public static AspectAcceptor<TrendSource> enabledTrendSource() {
        // A new acceptor is built on every call, so two results are never the same instance.
        return new AspectAcceptor<TrendSource>() {
            @Override
            public boolean accept(TrendSource item) {
                // A null item throws NullPointerException here; callers must pass only non-null
                // aspects.
                return item.isEnabled();
            }
        };
    }

    /**
     * Obtains an AspectAcceptor that accepts aspects based on their names as specified in FindParams.
     * There is no implied ordering for aspects with these names. The list of names can be obtained by
     * calling {@link com.callazo.green.addonsupport.access.Aspect#toReference(boolean)} using the relative
     * flag set to true.
     *
     * @param aspectClass The class of aspects that will be accepted
     * @param refNames    A variable length list of names to be accepted as aspects obtained by
     *                    Aspect.toReference with the relative flag set to true.
     * @param <T>         The type of the aspects that will be accepted.
     * @return an aspect acceptor that will accept aspects specified by the given list of names, including
     * <i>PowerGraphics</i> monitoring aspects.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public static <T extends Aspect> AspectAcceptor<T> aspectByName(@NotNull Class<T> aspectClass, @NotNull String... refNames) {
        // The implementation comes from the application context under the bean name
        // "optimizedNamedAspectAcceptor", with the class and names passed in as constructor
        // arguments. An empty refNames array is passed through as is.
        return (AspectAcceptor<T>) ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), AspectAcceptor.class, "optimizedNamedAspectAcceptor", new Object[]{aspectClass, refNames});
    }

    /**
     * Obtains an AspectAcceptor that accepts aspects specified by the given tag names. These tags are the same
     * primary and secondary tags displayed in the <i>PowerGraphics</i>. If a tag name is optional, the Match parameter
     * dictates if the aspect must have the tag (Match.MUST) or if the aspect may have the tag (Match.MAY).
     *
     * @param aspectClass The class of aspects to accept
     * @param match       If <code>Match.MUST</code> the matched aspects must have the specified tags.
     *                    Otherwise, the aspects must have the primary tag and optionally have the specified tags.
     * @param tagNames    A variable length list of tag names to accept
     * @return an aspect acceptor that accepts aspects specified by tag names, including <i>PowerGraphics</i> trendable objects.
     * @throws Exception if the semantics class cannot be found
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public static <T extends Aspect> AspectAcceptor<T> aspectByTagName(@NotNull Class<?> aspectClass, @NotNull Match match, @NotNull String... tagNames) throws Exception {
        // The semantics class is loaded by name at run time, so this class does not link against
        // it at compile time.
        String semanticsClass = "com.callazo.green.semantics.Semantics";
        try {
            // The loaded class is used only for its package when locating the bean, so the cast to
            // Class<T> is never used to create a T.
            Class<T> semantics = (Class<T>) Class.forName(semanticsClass);
            return (AspectAcceptor<T>) ApplicationContextFactory.getBean(semantics.getPackage(), AspectAcceptor.class, "optimizedSemanticAspectAcceptor",
                    new Object[]{aspectClass, match, tagNames});
        } catch (ClassNotFoundException e) {
            // A missing semantics class becomes a checked Exception that keeps the original as its
            // cause.
            throw new Exception(semanticsClass + " class is not found", e);
        }
    }

    /**
     * Obtains a TrendSource aspect acceptor that accepts only enables trend sources
     * whose names are in the given list.
     *
     * @param refNames a list of names (as obtained via {@link com.callazo.green.addonsupport.access.aspect.TrendSource#getReferenceName()})
     *                 that will be accepted
     * @return the TrendSource aspect acceptor that accepts the enabled trend sources with the given names
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public static AspectAcceptor<TrendSource> enabledTrendSourceByName(@NotNull String... refNames) {
        // The named acceptor with the enabled check chained to it, so only enabled trend sources
        // with the given names are accepted.
        return (AspectAcceptor<TrendSource>) ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), AspectAcceptor.class, "optimizedNamedAspectAcceptorChained",
                new Object[]{TrendSource.class, refNames, new AspectAcceptor[]{enabledTrendSource()}});
    }

    /**
     * Obtains an AspectAcceptor that processes AlarmSource aspects that
     * represent potential alarms
     *
     * @return an alarm source aspect acceptor that processes potential alarms
     */
    @NotNull
    public static AspectAcceptor<AlarmSource> potentialAlarmSource() {
        // A new acceptor is built on each call; it accepts an item only when isPotential returns
        // true.
        return new AspectAcceptor<AlarmSource>() {
            @Override
            public boolean accept(AlarmSource item) {
                return item.isPotential();
            }
        };
    }
}
