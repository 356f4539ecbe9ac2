/*
 * Asks whether to save a view before closing it; the answer is one of the five int codes, and the
 * second form can also offer yes-to-all.
 */
package com.callazo.green.builder.foundation.interaction;

import com.callazo.green.builder.foundation.view.View;

public interface CloseViewInteraction
{
	public final static int YES = 0;
	public final static int NO = 1;
	public final static int YES_ALL = 2;
	public final static int NO_ALL = 3;
	public final static int CANCEL = 4;

	public int confirmSave(View view);
	public int confirmSave(View view, boolean allowYesToAll);
}
