package com.callazo.viewbuilder.touchview.foundation.view.path;

import com.callazo.green.builder.common.validators.BACnetDeviceIdValidator;
import com.callazo.green.builder.common.validators.BACnetPathValidator;
import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.common.validators.Validator;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only on first use.
 */
@Component
@Lazy
public class PathFactory {
	private GQLExpressionValidator gqlExpressionValidator;
	private BACnetPathValidator bacnetPathValidator;
	private BACnetDeviceIdValidator deviceIdValidator;
	
	@Autowired
	public PathFactory(GQLExpressionValidator gqlExpressionValidator, BACnetPathValidator bacnetPathValidator, BACnetDeviceIdValidator deviceIdValidator) {
		this.gqlExpressionValidator = gqlExpressionValidator;
		this.bacnetPathValidator = bacnetPathValidator;
		this.deviceIdValidator = deviceIdValidator;
	}
	
	/**
	 * Create a correct path given a path value string.
	 * @param pathValue {@link String} A string path value.
	 * @param pathType {@link Path.Type} The type of path you would like to create.
	 * @return {@link Path} A path implementation that corresponds to the type you wish to create, or else {@code null} if the pathValue parameter is empty or null.
	 */
	public Path createPath(String pathValue, Path.Type pathType) {
		// A null, empty or blank value returns null for any type. A null pathType also returns
		// null.
		Path path = null;
		if (pathValue != null && !"".equals(pathValue.trim())) {
			if (pathType == Path.Type.BACnet) {
				path = new BACnetPath(pathValue);
			} else if (pathType == Path.Type.GQL) {
				path = new GQLPath(pathValue);
			}
		}
		return path;
	}
	
	/**
	 * Create a correct path given a path value string.
	 * @param pathValue {@link String} A string path value.
	 * @param touchViewAdapter {@link TouchViewAdapter}.
	 * @return {@link Path} A path implementation that corresponds to the type you wish to create, or else {@code null} if the pathValue parameter is empty or null.
	 */
	public Path createPath(String pathValue, TouchViewAdapter touchViewAdapter) {
		// The type comes from the adapter's TouchView, so the adapter and its view must be
		// non-null.
		return createPath(pathValue, touchViewAdapter.getTouchView().getPathType());
	}
	
	public Validator getPathValidator(PathUser pathUser) {
        Validator pathValidator;

        // Only BACnet selects the BACnet validator. Every other type, GQL included, falls to the
        // GQL validator. A null type throws NullPointerException at the switch.
        switch (pathUser.getPathType()) {
            case BACnet:
                pathValidator = bacnetPathValidator;
				break;
			default:
                pathValidator = gqlExpressionValidator;
        }

        return pathValidator;
    }

    public Validator getDeviceIdValidator() {
        return deviceIdValidator;
    }

    public String getDisplayResourceKey(PathUser pathUser) {
        String displayResourceKey;

        // Same rule as getPathValidator: anything other than BACnet gets the microblock key. A
        // null type throws.
        switch (pathUser.getPathType()) {
            case BACnet:
                displayResourceKey = "editor.bacnet.path.no.colon";
				break;
			default:
                displayResourceKey = "editor.microblock.path.no.colon";
        }

        return displayResourceKey;
	}

    public String getLabelResourceKey(PathUser pathUser) {
        String labelResourceKey;

        // Same rule: anything other than BACnet gets the microblock label key. A null type throws.
        switch (pathUser.getPathType()) {
            case BACnet:
                labelResourceKey = "editor.path-to-bacnet-property";
				break;
			default:
                labelResourceKey = "editor.path-to-microblock-property";
        }

        return labelResourceKey;
	}
}
