/*
 * Wraps another AspectFactory so that any failure while creating an aspect is reported to the
 * fault logger against the given provider and becomes a null result. Any created aspect that can
 * be committed is registered with the location's context before it is returned.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.error;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.CommittableAspect;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AspectFactoryCreateWrapper<Provider> implements AspectFactory {
	private AspectFactory delegateFactory;
	private Provider provider;
	private AddonFaultLogger<Provider> addonFaultLogger;

	public AspectFactoryCreateWrapper(AspectFactory delegateFactory,
                                      Provider provider, AddonFaultLogger<Provider> addonFaultLogger) {
		this.delegateFactory = delegateFactory;
		this.provider = provider;
		this.addonFaultLogger = addonFaultLogger;
	}

	@Override
	public Aspect create(Location location, Object userData) {
		// Throwable is caught, so Errors as well as exceptions end in a report and a null return.
		// That includes the ClassCastException thrown when a committable aspect comes with a
		// location that is not a DirectAccessLocation, so callers must handle a null aspect.
		try {
			final Aspect aspect = delegateFactory.create(location, userData);
			if (aspect instanceof CommittableAspect) {
				((DirectAccessLocation) location).getContext().registerCommittableAspect((CommittableAspect) aspect);
			}
			return aspect;
		} catch (Throwable throwable) {
			addonFaultLogger.reportError(provider, throwable);
			return null;
		}
	}

	@Override
	public boolean equals(final Object that) {
		return EqualsBuilder.reflectionEquals(this, that);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
