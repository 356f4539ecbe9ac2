/*
 * Writes a permissions marker into the save output through the permissions manager wrapper, which
 * does the actual serialization. This class only wraps any exception from the wrapper in
 * TouchViewIOException and keeps the cause.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.viewbuilder.touchview.foundation.legacy.PermissionsManagerWrapper;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Writes permissions markers to the save file
 *
 *
 */
@Component
@Lazy(true)
public class TouchViewPermissionsWriter {
	
	private final PermissionsManagerWrapper permissionsManager;
	
	@Autowired
	public TouchViewPermissionsWriter(
			PermissionsManagerWrapper permissionsManager) {
		this.permissionsManager = permissionsManager;
	}

	/**
	 * TouchViewPermissionsReader reads the marker back through the same wrapper when the archive
	 * is opened.
	 */
	public void write(Marker marker, DataOutputterEx dataOutputter) throws TouchViewIOException {
		try {
			permissionsManager.serializeOut(marker, dataOutputter);			
		} catch (Exception e) {
			throw new TouchViewIOException("Error writing permissions marker!", e);
		}
	}

}
