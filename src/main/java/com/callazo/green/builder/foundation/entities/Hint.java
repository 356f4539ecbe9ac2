package com.callazo.green.builder.foundation.entities;

public enum Hint {
	ShowHideConditionChanged,
	LockedStatusChanged,
	LocationChanged,
	EntityAdded,
	BoundaryChanged,
	GroupStatusChanged,
    LinkChanged,
    EnableDisableConditionChanged,
    VariableColorChanged,
    StyleChanged,
    TraitChanged,
    ThemeChanged,

	// only a repaint is needed; container observers skip modification handling
	JustRepaintControl,
	// the view itself was not modified
	ViewNotModified,
	// requests the entity properties window to be loaded
	LoadEntityPropertiesWindow
}
