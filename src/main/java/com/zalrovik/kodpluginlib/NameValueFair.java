package com.zalrovik.kodpluginlib;

public class NameValueFair
{
	public String name;
	public String value;
	
	public NameValueFair(String name,String value)
	{
		this.name = name;
		this. value = value;
	}
}
