/*
 * Holds a country's name and dialling code, both as strings with setters, so an instance is built
 * field by field after construction.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;

/**
 * A country: its name and dialling code (number), e.g. "86".
 */
public class SortModel implements Serializable
{
	private static final long serialVersionUID = 1005L;
	
	private String name;
	private String number;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getNumber()
	{
		return number;
	}
	public void setNumber(String number)
	{
		this.number = number;
	}
}
