package com.callazo.green.addonsupport.access.aspect.provider.resolver;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.DeferredAspectManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * For an Aspect whose values are still unset, lists the other Aspects it depends on, as
 * AspectFutures used to fill those values.
 */
public interface CompositeAspectResolver<UserDataType>
{
	/**
	 * Given an Aspect, returns a collection of the requested dependent Aspects
	 *
	 * @param aspect the Aspect with unresolved values dependent on other Aspects
	 * @param <A> The Aspect type
	 * @return Collection of dependent AspectFuture to be used to resolve unset values
	 */
	public <A extends Aspect> Collection<AspectFuture<? extends Aspect>> getDependentAspects(@NotNull DeferredAspectManager dam, @NotNull A aspect, UserDataType userData);
}
