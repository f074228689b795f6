/*
 * Request with four Leaf fields, userId, keyOld, keyNew and appType, each created in the
 * constructor with its element name. serializerRequest writes them in that order, and getCmd
 * reports command code 0x93.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

public class alterUserPasswordRequest extends BaseRequest 
{
	private Leaf userId;
	private Leaf keyOld;
	private Leaf keyNew;
	private Leaf appType;

	public alterUserPasswordRequest()
	{
		userId = new Leaf("userId");
		keyOld = new Leaf("keyOld");
		keyNew = new Leaf("keyNew");
		appType = new Leaf("appType");
	}
	
	/**
	 * The old key is always written before the new key. Callers set values through the Leaf
	 * objects the getters return, since there are no setters.
	 */
	@Override
    public void serializerRequest(XmlSerializer serializer)
    {
        userId.serializerLeaf(serializer);
        keyOld.serializerLeaf(serializer);
        keyNew.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd()
    {
        return 0x93;
    }

	public Leaf getUserId()
	{
		return userId;
	}

	public Leaf getKeyOld()
	{
		return keyOld;
	}

	public Leaf getKeyNew()
	{
		return keyNew;
	}

	public Leaf getAppType()
	{
		return appType;
	}
}
