/*
 * Extends GQLPathUser so that collecting paths can also produce two paths derived from the
 * control's base path. Each call to collectPaths recomputes both derived paths and stores them in
 * fields, and the two getters serialize those fields under short JSON names. The stored paths
 * therefore reflect only the most recent call.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * EditableGQLPathUser extends GQLPathUser for controls that can be editable.
 * 
 * When the control is editable and its path is a microblock present value path,
 * collectPaths also adds the relinquish default and priority array paths
 * built from the base path.
 */
public class EditableGQLPathUser extends GQLPathUser {
	/**
	 * Appended to the base path. For example, a base of "/a/b" gives "/a/b/relinquish_default",
	 * and PRIORITY_ARRAY gives "/a/b/priority_array/priority1".
	 */
	protected static final String RELINQUISH_DEFAULT = "/relinquish_default";
	protected static String PRIORITY_ARRAY = "/priority_array/priority1";
	private GQLPath relinquishDefaultGQLPath;
	private GQLPath priorityArrayGQLPath;
	protected boolean editable = false;

	public EditableGQLPathUser() {
		super();
	}

	public EditableGQLPathUser(GQLPath gqlPath) {
		super(gqlPath);
	}

	/**
	 * Whether to add the derived paths depends on the isEditable argument passed in, not on the
	 * editable field.
	 */
	public List<Path> collectPaths(boolean isEditable) {
		List<Path> pathList = super.collectPaths();
		// Both fields are cleared first, so paths from an earlier call do not survive a call where
		// the conditions no longer hold.
		relinquishDefaultGQLPath = null;
		priorityArrayGQLPath = null;
		// This cast requires getPath() to return a GQLPath or null, and any other Path type throws
		// a ClassCastException.
		GQLPath gqlPath = (GQLPath) getPath();
		if (gqlPath != null){
			if (gqlPath.hasMicroblockPresentValuePath() && isEditable ){
				relinquishDefaultGQLPath = formatRelinquishDefaultPath(gqlPath);
				priorityArrayGQLPath = formatPriorityArrayPath(gqlPath);
				// When fetchBasePath yields null, the formatters return null and that null is
				// added to pathList.
				pathList.add(getRelinquishDefaultGQLPath());
				pathList.add(getPriorityArrayGQLPath());
			}
		}
		return pathList;
	}

	@JsonProperty("rdGQLP")
	public GQLPath getRelinquishDefaultGQLPath() {
		return relinquishDefaultGQLPath;
	}

	@JsonProperty("paGQLP")
	public GQLPath getPriorityArrayGQLPath() {
		return priorityArrayGQLPath;
	}

	/**
	 * Returns null when no base path can be found for gqlPath, and otherwise returns a new GQLPath
	 * built from the base path and the suffix.
	 */
	protected GQLPath formatRelinquishDefaultPath(GQLPath gqlPath) {
		String basePath = GQLPath.fetchBasePath(gqlPath);
		if (basePath != null) {
			return new GQLPath(basePath + RELINQUISH_DEFAULT);
		}
		return null;
	}

	protected GQLPath formatPriorityArrayPath(GQLPath gqlPath) {
		String basePath = GQLPath.fetchBasePath(gqlPath);
		if (basePath != null) {
			return new GQLPath(basePath + PRIORITY_ARRAY);
		}
		return null;
	}

}
