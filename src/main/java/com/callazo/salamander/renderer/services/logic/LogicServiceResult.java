/*
 * Holds the outcome of a logic render: the destination file and LOGIC type passed to
 * ServiceResult, three separately kept error lists, and the produced control program descriptor.
 */
package com.callazo.salamander.renderer.services.logic;

import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.RenderError;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogicServiceResult extends ServiceResult
{
	/**
	 * All three lists start empty, and each setter replaces the list object itself rather than its
	 * contents.
	 */
	private List<RenderError> znErrors = new ArrayList<RenderError>();
	private List<RenderError> compileErrors = new ArrayList<RenderError>();
	private List<RenderError> propertyErrors = new ArrayList<RenderError>();
	/**
	 * Control program descriptor for this result; it stays null until setControlProgram is called.
	 */
	private ControlProgramDescriptor cp;
	
	public LogicServiceResult(File destinationFile)
	{
		super(Service.Type.LOGIC, destinationFile);
		
	}

	public List<RenderError> getZnErrors()
	{
		return znErrors;
	}

	public void setZnErrors(List<RenderError> znErrors)
	{
		this.znErrors = znErrors;
	}

	public List<RenderError> getCompileErrors()
	{
		return compileErrors;
	}

	public void setCompileErrors(List<RenderError> compileErrors)
	{
		this.compileErrors = compileErrors;
	}

	public List<RenderError> getPropertyErrors()
	{
		return propertyErrors;
	}

	public void setPropertyErrors(List<RenderError> propertyErrors)
	{
		this.propertyErrors = propertyErrors;
	}

	/**
	 * Only compile and property errors count, so a result with entries in znErrors alone reports
	 * no errors.
	 */
	public boolean hasErrors()
	{
		if(compileErrors.isEmpty() && propertyErrors.isEmpty())
		{
			return false;
		}
		return true;
	}

	public ControlProgramDescriptor getControlProgram()
	{
		return cp;
	}

	public void setControlProgram(ControlProgramDescriptor cp)
	{
		this.cp = cp;
	}
}
