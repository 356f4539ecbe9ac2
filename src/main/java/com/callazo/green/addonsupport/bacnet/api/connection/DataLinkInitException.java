/*
 * Reports a data-link startup failure, either with a single cause or with a per-network map of
 * outcomes. With the map form, each network whose Optional holds an exception becomes a suppressed
 * exception named after that network.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataLinkInitException extends Exception {
    private final Map<Integer, Optional<Exception>> dataLinkExceptionsByNetworkNumber;

    public DataLinkInitException(String message, Map<Integer, Optional<Exception>> dataLinkExceptionsByNetworkNumber) {
        super(message);
        this.dataLinkExceptionsByNetworkNumber = dataLinkExceptionsByNetworkNumber;
        // Empty Optionals add nothing. Example: {1=empty, 2=present(e)} adds one suppressed "Error
        // starting network 2" whose cause is e.
        collectDataLinkExceptions(dataLinkExceptionsByNetworkNumber).forEach(this::addSuppressed);
    }

    public DataLinkInitException(String message, Throwable cause) {
        super(message, cause);
        // The single-cause form has no per-network detail, so the getter returns an empty map, not
        // null.
        this.dataLinkExceptionsByNetworkNumber = Collections.emptyMap();
    }

    public Map<Integer, Optional<Exception>> getDataLinkExceptionsByNetworkNumber() {
        // Returns the map reference passed to the constructor.
        return this.dataLinkExceptionsByNetworkNumber;
    }

    private List<Exception> collectDataLinkExceptions(Map<Integer, Optional<Exception>> statuses) {
        return statuses.entrySet().stream()
                .flatMap(entry -> entry.getValue().isPresent()
                        ? Stream.of(new Exception("Error starting network "+entry.getKey(), entry.getValue().get()))
                        : Stream.empty())
                .collect(Collectors.toList());
    }
}
