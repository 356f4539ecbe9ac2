/*
 * Holds the state common to render requests: connection, the observer to notify, a millisecond
 * timestamp id, output file and folder, target equipment and the result slot that the runner fills
 * in. Its getters have the same signatures as those in BaseRequest.
 */
package com.callazo.salamander.renderer.requests;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;
import java.util.Calendar;

public abstract class ServiceRequest
{
	protected SalConnection connection;
	protected RendererObserver observer;
	protected long id;
	protected File destinationFile;
	protected File rendererFolder;
	protected RendererResult result;
	protected Equipment equipment;

	public ServiceRequest(SalConnection connection, RendererObserver observer)
	{
		this.connection = connection;
		this.observer = observer;

		id = Calendar.getInstance().getTimeInMillis();
		// Spins until the clock passes the captured time, so the next request built after this one
		// reads a later millisecond; two built at 1000 ms become 1000 and at least 1001.
		while (id >= Calendar.getInstance().getTimeInMillis())// make sure it is not the same as the last one
		{
		}
	}

	public long getId()
	{
		return id;
	}

	public SalConnection getConnection()
	{
		return connection;
	}

	public RendererObserver getObserver()
	{
		return observer;
	}

	public File getDestinationFile()
	{
		return destinationFile;
	}

	public void setDestinationFile(File destinationFile)
	{
		this.destinationFile = destinationFile;
	}

	public File getRendererFolder()
	{
		// With no folder set, the destination file's parent is used; destination /out/a/x.pdf
		// gives /out/a. With both unset the result is null.
		if (rendererFolder == null && destinationFile != null)
			return destinationFile.getParentFile();
		else
			return rendererFolder;
	}
	
	public void setRendererFolder(File rendererFolder)
	{
		this.rendererFolder = rendererFolder;
	}
	
	public RendererResult getResult()
	{
		return result;
	}
	
	public void setResult(RendererResult result)
	{
		this.result = result;
	}

	public Equipment getEquipment()
	{
		return equipment;
	}

	public void setEquipment(Equipment equipment)
	{
		this.equipment = equipment;
	}

	public Service.Type getType()
	{
		return null;
	}

	public String toString()
	{
		return this.getType().toString();
	}

}//end ServiceRequest
