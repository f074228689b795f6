package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * Has no fields: serializerRequest writes nothing, and getCmd returns code 0xF5.
 */
public class SetDeviceSSIDRequest extends BaseRequest
{
	@Override
    public void serializerRequest(XmlSerializer serializer)
    {

    }
	
	@Override
	public char getCmd()
	{
		return 0xF5;
	}
}
