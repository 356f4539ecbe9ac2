/*
 * Builds an Equipment Builder request from system settings and a list of CCN PIC properties, and
 * asks the delegate's builder to render it. The result is wrapped in GeneratedEngineeringFiles.
 * The constructor validates the delegate before storing it, and the status observer it creates is
 * shared with subclasses, which mark cancellation on it. The no-argument generateLogicAndView
 * renders from an empty property list.
 */
package com.callazo.green.ccn.discovery.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.CcnGenericEquipmentRequest;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.ClientRequest;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.GeneratedEquipment;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;
import com.callazo.green.core.equipmentbuilder.TraceStatusObserver;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;

import java.util.ArrayList;
import java.util.List;

public class EBGenericClientImpl implements GenericEquipmentBuilderClient {
    private static final CJTrace trace = new CJTrace(EBGenericClientImpl.class);

    /**
     * Assigned only after both delegate checks pass, so a constructed instance always holds a
     * checked delegate.
     */
    protected EquipmentBuilderDelegate delegate;
    protected TraceStatusObserver statusObserver;

    public EBGenericClientImpl(EquipmentBuilderDelegate delegate) throws CcnDiscoveryException, IllegalStateException {
        // Created before the delegate checks, and it records status for every later render.
        statusObserver = new TraceStatusObserver(trace);

        // Startup is checked first, then readiness, and either can throw, leaving no instance.
        delegate.checkForStartupException();
        delegate.checkReady();
        this.delegate = delegate;
    }

    public GeneratedEngineeringFiles generateLogicAndView() throws CJException {
        // The startup exception is checked again on every call, not only at construction.
        delegate.checkForStartupException();
        List<CcnPicProperties> ccnPicPropertiesList = new ArrayList<>();
        return renderLogicAndView(ccnPicPropertiesList);
    }

    /**
     * Create a CcnGenericEquipmentRequest and have the EquipmentBuilder render
     * the Logic and View and return the GeneratedEngineeringFiles.
     * @throws CJException
     */
    protected GeneratedEngineeringFiles renderLogicAndView(List<CcnPicProperties> ccnPicPropertiesList)
            throws CJException {
        ClientRequest myRequest = createRequest(ccnPicPropertiesList);
        // render receives the shared status observer, so cancel state set by a subclass is
        // recorded alongside this render's status.
        GeneratedEquipment genEqu = delegate.getCcnEquipmentBuilder().render(myRequest, statusObserver);
        return new GeneratedEngineeringFiles(genEqu);
    }

    private CcnGenericEquipmentRequest createRequest(List<CcnPicProperties> ccnPicPropertiesList) {
        CcnGenericEquipmentRequest request = new CcnGenericEquipmentRequest();
        // Output goes to the product's system programs and views directories.
        request.setProgramsDirectoryPath(CoreProduct.getSystemProgramsDir().getPath());
        request.setGraphicsDirectoryPath(CoreProduct.getSystemViewsDir().getPath());
        request.setLocale(LanguageManager.getSystemLocale());
        request.setMetric(isSystemMetric());
        // Only logic output is requested: the dot-logic flag is on, while the equipment and EIW
        // flags are off.
        request.setMakeDotLogic(true);
        request.setMakeDotEquipment(false);
        request.setMakeEiw(false);
        request.setCcnPropertiesList(ccnPicPropertiesList);
        return request;
    }

    /**
     * Reads a boolean from the system CCN settings with false as its default. A database error
     * logs a fault and also yields false.
     */
    boolean isSystemMetric() {
        try {
            return CoreDataSession.getBooleanAttribute("/trees/config/system/ccn_settings/use_metric", CoreNode.VALUE, false);
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Can't determine whether system is using metric or US units", e);
            return false;  // USA standard is default
        }
    }
}
