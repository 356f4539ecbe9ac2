/*
 * Contract shared by every render request: target equipment, service type, output file and folder,
 * connection, id, observer, and a result slot that RequestsRunner writes and
 * RendererService.bundle reads.
 */
package com.callazo.salamander.renderer.requests;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;

public interface BaseRequest
{

	public Equipment getEquipment();

	public Service.Type getType();

	public File getDestinationFile();

	public File getRendererFolder();

	public SalConnection getConnection();

	public long getId();

	public RendererObserver getObserver();

	public RendererResult getResult();
	
	public void setResult(RendererResult result);

}
