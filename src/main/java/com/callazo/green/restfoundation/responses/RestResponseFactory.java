/*
 * Static helpers that choose which BaseRestResponse subclass a resource returns.
 */
package com.callazo.green.restfoundation.responses;

import java.util.function.BooleanSupplier;

public class RestResponseFactory {

    /**
     * The predicate is evaluated once. True yields a 200 SuccessfulRestResponse carrying
     * trueEntity, and false yields a 204 NoContentRestResponse carrying falseEntity.
     */
    public static BaseRestResponse okNocontentByPredicate(BooleanSupplier predicate, Object trueEntity, Object falseEntity) {
        if(predicate.getAsBoolean()) {
            return new SuccessfulRestResponse(trueEntity);
        } else {
            return new NoContentRestResponse(falseEntity);
        }
    }

    public static BaseRestResponse okNocontentByPredicate(BooleanSupplier predicate, Object trueEntity) {
        if(predicate.getAsBoolean()) {
            return new SuccessfulRestResponse(trueEntity);
        } else {
            // With no false entity given, the 204 response carries null.
            return new NoContentRestResponse(null);
        }
    }

    public static BaseRestResponse domainResponse(DomainResponse domainResponse) {
        return new DomainRestResponse(domainResponse);
    }
}
