/*
 * Creates a WebOperator for a federated identity by fetching the FederationStrategy bean named
 * createNewOperator, letting it build a core Operator, then fetching a webOperator bean built from
 * that operator.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public class FederationStrategies {

	private static final CJTrace trace = new CJTrace(FederationStrategies.class);

	@NotNull
	public WebOperator newOperator(@NotNull FederatedIdentity identity) throws ValidationException {
		try {
			FederationStrategy operatorCreator = ApplicationContextFactory.getBean(FederationStrategy.class, "createNewOperator", new Object[0]);
			Operator coreOperator = operatorCreator.create(identity);
			return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", new Object[]{coreOperator});
		} catch (RuntimeException e) {
			if (trace.on) {
				trace.error("Operator Creation Failed",e);
			}
			throw e;
		} catch (Exception e) {
			if (trace.verbose) {
				trace.info("Operator Creation Invalid Request",e);
			}
			throw new ValidationException("invalid operator data ",e);
		}
	}
}
