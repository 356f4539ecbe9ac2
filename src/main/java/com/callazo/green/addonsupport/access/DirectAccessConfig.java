/*
 * Spring configuration that registers factory beans for the direct-access API. Almost every bean
 * is prototype-scoped, so each request builds a fresh implementation object from the arguments
 * passed in. The arguments come from the caller, typically through a lookup that supplies
 * constructor arguments, rather than from autowiring. The trend configuration settings factory is
 * the single exception: it is created once and shared. Several beans unwrap their argument into an
 * internal Context before building the object, so they rely on the argument being this package's
 * own implementation class.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.access.aspect.impl.DirectAccessImpl;
import com.callazo.green.addonsupport.access.impl.CoreNodeLocationReferenceImpl;
import com.callazo.green.addonsupport.access.impl.FieldAccessDeferredImpl;
import com.callazo.green.addonsupport.access.impl.FieldAccessImpl;
import com.callazo.green.addonsupport.access.impl.LocationIconImpl;
import com.callazo.green.addonsupport.access.impl.OperatorImpl;
import com.callazo.green.addonsupport.access.impl.OptimizedNamedAspectAcceptor;
import com.callazo.green.addonsupport.access.impl.PrivilegeTesterByNamesImpl;
import com.callazo.green.addonsupport.access.impl.StandardDefinitionImpl;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.addonsupport.access.impl.SystemSettingsImpl;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.impl.TrendConfigurationSettingsFactoryImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.trend.TrendConfigurationSettingsFactory;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Internal configuration of Spring Beans for Direct Access
 */
@Configuration
public class DirectAccessConfig
{
    /**
     * The core operator passed in is wrapped, not copied into new state, so each prototype lookup
     * with an operator gives a new wrapper around that operator.
     */
    @Bean
    @Scope("prototype")
    public Operator operator(com.callazo.green.core.data.Operator operator)
    {
        return new OperatorImpl(operator);
    }

    @Bean
    @Scope("prototype")
    public DirectAccess directAccess()
    {
        // The add-on info is read from a static accessor each time a DirectAccess is created, so
        // each instance carries whatever the accessor returns at that moment.
        return new DirectAccessImpl(AddOnInfoInternal.getAddOnInfoInternal());
    }

    @Bean
    @Scope("prototype")
    public FieldAccess fieldAccess(boolean enabled)
    {
        // The enabled flag is fixed when the object is built; a different setting needs a new
        // bean.
        return new FieldAccessImpl(enabled);
    }

    @Bean
    @Scope("prototype")
    public FieldAccessDeferred fieldAccessDeferred()
    {
        return new FieldAccessDeferredImpl();
    }

    @Bean
    @Scope("prototype")
    public SystemSettings systemSettings()
    {
        return new SystemSettingsImpl();
    }

    @Bean
    @Scope("prototype")
    public PrivilegeTester privilegeTestByNames(Collection<String> privilegeNames)
    {
        // The collection of privilege names is handed straight to the tester's constructor.
        return new PrivilegeTesterByNamesImpl(privilegeNames);
    }

    @Bean
    @Scope("prototype")
    public StandardDefinition standardDefinition()
    {
        return new StandardDefinitionImpl();
    }

    @Bean
    @Scope("prototype")
    public LocationIcon locationIcon()
    {
        return new LocationIconImpl();
    }

    @Bean
    @Scope("prototype")
    public ITreeBaseHelper iTreeBaseHelperFromLocation(@NotNull final Location location)
    {
        // The location must be a DirectAccessLocation, because its Context is pulled out through a
        // cast; any other Location implementation fails with ClassCastException.
        return new ITreeBaseHelperImpl(((DirectAccessLocation) location).getContext());
    }

    @Bean
    @Scope("prototype")
    public ITreeBaseHelper iTreeBaseHelperFromSystemAccess(@NotNull final SystemAccess systemAccess)
    {
        // The same cast rule holds here: only a SystemAccessImpl can provide the Context the
        // helper needs.
        return new ITreeBaseHelperImpl(((SystemAccessImpl) systemAccess).getContext());
    }

    @Bean
    @Scope("prototype")
    public TrendRange trendRange(@NotNull final Date start, @NotNull final Date end)
    {
        // Start and end are passed in that order to the range implementation.
        return new TrendRangeImpl(start, end);
    }

    // bean to produce a named, optimized, aspect acceptor
    @Bean
    @Scope("prototype")
    public <T extends Aspect> AspectAcceptor<T> optimizedNamedAspectAcceptor(@NotNull final Class<T> aspectClass,
                                                                             @NotNull final String[] acceptedRefNames)
    {
        // The accepted reference names are passed as given; this variant has no chained acceptors.
        return new OptimizedNamedAspectAcceptor<T>(aspectClass,
                                                                 acceptedRefNames);
    }

    // bean to produce a named, optimized, aspect acceptor
    @Bean
    @Scope("prototype")
    public <T extends Aspect> AspectAcceptor<T> optimizedNamedAspectAcceptorChained(@NotNull final Class<T> aspectClass,
                                                                                    @NotNull final String[] acceptedRefNames,
                                                                                    @NotNull final AspectAcceptor<T>... chainedAcceptors)
    {
        // A base acceptor is built exactly as in optimizedNamedAspectAcceptor, and the chained
        // acceptors are added to it afterwards.
        final OptimizedNamedAspectAcceptor<T> acceptor = new OptimizedNamedAspectAcceptor<T>(aspectClass,
                                                                                                               acceptedRefNames);
        // Chained acceptors are added in argument order. With an empty varargs array the result
        // behaves like the unchained acceptor.
        for (final AspectAcceptor<T> chainedAcceptor : chainedAcceptors)
            acceptor.addChainedAcceptor(chainedAcceptor);
        return acceptor;
    }

    /**
     * This bean is singleton-scoped, so one factory instance is shared for the life of the Spring
     * context. The method is package-private, unlike the others.
     */
    @Bean
    @Scope("singleton")
    TrendConfigurationSettingsFactory.ITrendConfigurationSettingsFactory iTrendConfigurationSettingsFactory()
    {
        return new TrendConfigurationSettingsFactoryImpl(); 
    }

    @Bean
    @Scope("prototype")
    public LocationReference locationReferenceFromNode(@NotNull final CoreNode node)
    {
        // The core node is wrapped as a LocationReference.
        return new CoreNodeLocationReferenceImpl(node);
    }
}
