/*
 * Accepts every request and does nothing with it: processRequest returns 0 without reading the
 * request, the lifecycle and status-observer hooks are empty, and diagnostics report a fixed
 * label.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

public class NoConnectRequestProcessor implements RequestProcessor<CJServiceRequest> {

    public void initialize() {

    }

    public int processRequest(CJServiceRequest r) {
        return 0;
    }

    public void terminate() {

    }

    public void setStatusObserver(ServiceStatusObservable statusObserver) {


    }

    public String getDiagnosticInfo() {
        return "No Connect Connection";
    }
}
