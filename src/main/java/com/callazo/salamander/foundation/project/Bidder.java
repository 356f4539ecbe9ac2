/*
 * A record of one bid: supplier, manufacturer and product strings, set once by the constructor and
 * never changed, since there are no setters.
 */
package com.callazo.salamander.foundation.project;

public class Bidder
{
	private String supplier, manufacturer, product;
	
	public Bidder(String supplier, String manufacturer, String product)
	{
		this.supplier = supplier;
		this.manufacturer = manufacturer;
		this.product = product;
	}
	
	public String getSupplier()
	{
		return supplier;
	}
	
	public String getManufacturer()
	{
		return manufacturer;
	}
	
	public String getProduct()
	{
		return product;
	}
}
