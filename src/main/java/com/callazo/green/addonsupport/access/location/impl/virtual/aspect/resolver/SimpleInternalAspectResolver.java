package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * Resolver of a provided aspect that needs no resolving: the aspect is ready as soon as it is made.
 */
public class SimpleInternalAspectResolver<A extends Aspect> extends AspectResolverAdapter<A> {
}
