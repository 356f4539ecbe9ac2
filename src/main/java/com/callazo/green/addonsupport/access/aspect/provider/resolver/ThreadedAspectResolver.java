package com.callazo.green.addonsupport.access.aspect.provider.resolver;

import com.callazo.green.addonsupport.access.Aspect;

import org.jetbrains.annotations.NotNull;

/**
 * An interface used to dynamically populate values for an aspect.
 *
 */
public interface ThreadedAspectResolver<UserDataType>
{
	/**
	 * Resolve values for an Aspect.
	 *
	 * @param <T> The aspect type.
	 * @param aspect The Aspect with values to be resolved.
	 */
	public <T extends Aspect> void resolveOnThread(@NotNull T aspect, UserDataType userData);
}
