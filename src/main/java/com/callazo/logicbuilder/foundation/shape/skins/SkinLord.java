/*
 * Holds one process-wide current Skin in a static field; it is null until setCurrentSkin runs.
 */
package com.callazo.logicbuilder.foundation.shape.skins;

public class SkinLord {
	private static Skin currentSkin = null;

	public static void setCurrentSkin(Skin skin) {
		currentSkin = skin;
	}

	public static Skin getCurrentSkin() {
		return currentSkin;
	}
}
