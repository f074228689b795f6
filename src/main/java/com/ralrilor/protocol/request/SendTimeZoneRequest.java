/*
 * Request that writes three Leaf fields, devId, utc and appType, in that order, and reports
 * command code 0x9B. Each Leaf gets its element name in the constructor.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

public class SendTimeZoneRequest extends BaseRequest 
{
	private Leaf devId;
	private Leaf utc;
	private Leaf appType;
	
	public SendTimeZoneRequest()
	{
		devId = new Leaf("devId");
		utc = new Leaf("utc");
		appType = new Leaf("appType");
	}
	
	/**
	 * Callers reach these Leaf objects only through the getters. Reordering these calls reorders
	 * the serialized elements.
	 */
	@Override
    public void serializerRequest(XmlSerializer serializer)
    {
        devId.serializerLeaf(serializer);
        utc.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd()
    {
        return 0x9B;
    }

	public Leaf getDevId()
	{
		return devId;
	}

	public Leaf getUtc()
	{
		return utc;
	}

	public Leaf getAppType()
	{
		return appType;
	}
}
