/*
 * Kinds of drop that a DragOperation reports through getDragType.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

public enum DragType
{
	None,
	Copy,
	Move,
	Assign,
	Unassign
}
