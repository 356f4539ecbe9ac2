/*
 * Gathers creation properties under a parent view, answering OK or CANCEL, and supplies the
 * resulting view.
 */
package com.callazo.green.builder.foundation.interaction;

import com.callazo.green.builder.foundation.view.View;

public interface ViewCreationInteraction
{
	public enum CreationResponse {OK, CANCEL};

	public CreationResponse selectCreationProperties(View parent);
	public View getCreationView();

}
