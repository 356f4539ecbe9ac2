/*
 * Runnable that calls the resolver's resolveOnThread with the aspect and user data given at
 * construction, on whatever thread runs it.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.threaded;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;

public class ThreadedResolveRunnable<A extends Aspect, UserDataType> implements Runnable {
	private ThreadedAspectResolver<UserDataType> threadedAspectResolver;
	private A aspect;
	private UserDataType userData;

	public ThreadedResolveRunnable(ThreadedAspectResolver<UserDataType> threadedAspectResolver, A aspect, UserDataType userData) {
		this.threadedAspectResolver = threadedAspectResolver;
		this.aspect = aspect;
		this.userData = userData;
	}

	@Override
	public void run() {
		// Whatever this call returns is discarded, and any exception propagates to the thread or
		// executor running this.
		threadedAspectResolver.resolveOnThread(aspect, userData);
	}
}
