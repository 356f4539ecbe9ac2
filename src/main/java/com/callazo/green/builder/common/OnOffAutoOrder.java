/*
 * Enumerates the six orderings of active, inactive and auto choices, each with a numeric value and
 * a resource key, and maps a stored number or numeric text back to its ordering.
 */
package com.callazo.green.builder.common;

public enum OnOffAutoOrder {

	ActiveInactiveAuto(1, "active-inactive-auto-choice"),
	ActiveAutoInactive(2, "active-auto-inactive-choice"),
	InactiveActiveAuto(3, "inactive-active-auto-choice"),
	InactiveAutoActive(4, "inactive-auto-active-choice"),
	AutoActiveInactive(5, "auto-active-inactive-choice"),
	AutoInactiveActive(6, "auto-inactive-active-choice");

	private int value;
	private String resourceKey;

	private OnOffAutoOrder(int value, String displayNameKey){
		this.value = value;
		this.resourceKey = displayNameKey;
	}

	public int getValue(){
		return this.value;
	}

	public String getResourceKey(){
		return this.resourceKey;
	}

	public static OnOffAutoOrder getOrderByValue(int value){
		OnOffAutoOrder[] orders = OnOffAutoOrder.values();
		for(int index = 0; index < orders.length; index++){
			OnOffAutoOrder order = orders[index];
			// An unmatched number, such as 0 or 7, falls through to ActiveInactiveAuto instead of
			// null.
			if(order.value == value) return order;
		}
		return OnOffAutoOrder.ActiveInactiveAuto;
	}


	public static OnOffAutoOrder getOrderByValue(String valueText){
		// Null or non-numeric text such as "x" also yields ActiveInactiveAuto.
		if(valueText != null){
			try{
				int value = Integer.parseInt(valueText);
				return getOrderByValue(value);
			}
			catch (NumberFormatException e){
				// Fall back to the default order
			}
		}
		return OnOffAutoOrder.ActiveInactiveAuto;
	}

}
