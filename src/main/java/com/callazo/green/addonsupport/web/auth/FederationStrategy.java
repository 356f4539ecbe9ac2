/*
 * Builds a core Operator from a federated identity; FederationStrategies fetches an implementation
 * by bean name.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;

import org.jetbrains.annotations.NotNull;

public interface FederationStrategy {

	@NotNull
	Operator create(@NotNull FederatedIdentity identity) throws CJException;
	
}
