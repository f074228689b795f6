/*
 * Request carrying a single Leaf created with the name "country". serializerRequest writes only
 * that Leaf, and getCmd reports command code 0xF1.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

public class SelCountryRequest extends BaseRequest
{
	private Leaf counCode;
	
	public SelCountryRequest()
	{
		counCode = new Leaf("country");
	}
	
	@Override
    public void serializerRequest(XmlSerializer serializer)
    {
        counCode.serializerLeaf(serializer);
    }
	
	@Override
	public char getCmd()
	{
		return 0xF1;
	}
	
	public Leaf getCounCode()
	{
		return counCode;
	}
	
	/**
	 * The replacement must not be null, because serializerRequest calls serializerLeaf on it.
	 */
	public void setCounCode(Leaf counCode)
	{
		this.counCode = counCode;
	}
}
