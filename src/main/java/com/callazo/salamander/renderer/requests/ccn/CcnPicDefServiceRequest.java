/*
 * Holds the inputs for a CCN picture-definition service call: the equipment, the definition name,
 * the English and metric equipment names and a view name. The constructor sets only the connection
 * and observer, so each getter returns null until its setter has run.
 */
package com.callazo.salamander.renderer.requests.ccn;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ccn.CcnPicDefService;

public class CcnPicDefServiceRequest extends ServiceRequest implements CcnPicDefService.Request {
    /**
     * This private field hides the inherited equipment field, so the overridden getEquipment and
     * setEquipment below read and write only this copy.
     */
    private Equipment equipment;
    private String picDefName;
    private String englishEquipmentName;
    private String metricEquipmentName;
    private String viewName;

	public CcnPicDefServiceRequest(SalConnection connection, RendererObserver observer) {
	    super(connection, observer);
    }

    @Override
    public Service.Type getType() {
	    return Service.Type.CCN;
    }

    @Override
    public Equipment getEquipment() {
	    return this.equipment;
    }
    
	@Override
	public void setEquipment(Equipment value) {
		this.equipment = value;
	}

	public void setPicDefName(String value) {
		this.picDefName = value;
	}

    public void setEnglishEquipmentName(String englishEquipmentName) {
        this.englishEquipmentName = englishEquipmentName;
    }

    public void setMetricEquipmentName(String metricEquipmentName) {
        this.metricEquipmentName = metricEquipmentName;
    }

    /**
     * The view name is stored unchanged, so getViewName returns exactly this value, or null if
     * this setter was never called.
     */
    public void setViewName(String forcedViewName) {
        this.viewName = forcedViewName;
    }

    @Override
	public String getPicDefName() {
		return this.picDefName;
	}

    /**
     * @return Metric equipment name
     */
    @Override
    public String getMetricEquipmentName() {
        return metricEquipmentName;
    }

    /**
     * @return English equipment name
     */
    @Override
    public String getEnglishEquipmentName() {
        return englishEquipmentName;
    }

    /**
     * @return view name
     */
    @Override
    public String getViewName() {
        return viewName;
    }
}
