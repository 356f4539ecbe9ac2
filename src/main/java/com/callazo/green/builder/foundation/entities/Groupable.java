/*
 * Declares membership of an item in an enclosing group.
 */
package com.callazo.green.builder.foundation.entities;

public interface Groupable {
	Group getGroup();

	void setGroup(Group group);

	String getId();

	boolean isGrouped();
}
