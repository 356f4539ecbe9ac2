/*
 * Reads the permissions marker from a TouchView archive by delegating to the permissions manager
 * wrapper. The request is tagged as coming from the Views process for a Touchview source. Any
 * exception from the wrapper is rethrown as TouchViewIOException with the original as cause.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.viewbuilder.touchview.foundation.legacy.PermissionsManagerWrapper;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TouchViewPermissionsReader {
	private final PermissionsManagerWrapper permissionsManager;
	
   @Autowired
   public TouchViewPermissionsReader(PermissionsManagerWrapper permissionsManager) {
		this.permissionsManager = permissionsManager;
	}

	public Marker read(DataInputter inputter) throws TouchViewIOException {
		try {
			// The identity and source type arguments are fixed constants, so every call reads the
			// marker as a Views/Touchview one.
			return permissionsManager.getPermissionsMarkerFromDataInputter(inputter, ProcessIdentity.Views, SourceType.Touchview);
		} catch (Exception e) {
			throw new TouchViewIOException("Error reading permissions marker!", e);
		}
	}

}
