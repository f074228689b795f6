/*
 * Request with five Leaf fields, each created in the constructor with its element name.
 * serializerRequest writes them in a fixed order (userId, askAccount, devId, result, appType), and
 * getCmd reports code 0x8D.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

public class SendShareResultRequest extends BaseRequest 
{
	private Leaf userId;
	private Leaf askAccount;
	private Leaf devId;
	private Leaf result;
	private Leaf appType;
	
	public SendShareResultRequest()
	{
		userId = new Leaf("userId");
		askAccount = new Leaf("askAccount");
		devId = new Leaf("devId");
		result = new Leaf("result");
		appType = new Leaf("appType");
	}
	
	/**
	 * There are no setters, so callers fill the Leaf objects the getters return before this runs.
	 * Moving a call here changes the order of the elements in the output.
	 */
	@Override
    public void serializerRequest(XmlSerializer serializer)
    {
        userId.serializerLeaf(serializer);
        askAccount.serializerLeaf(serializer);
        devId.serializerLeaf(serializer);
        result.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd()
    {
        return 0x8D;
    }

	public Leaf getUserId()
	{
		return userId;
	}

	public Leaf getAskAccount()
	{
		return askAccount;
	}

	public Leaf getDevId()
	{
		return devId;
	}

	public Leaf getResult()
	{
		return result;
	}

	public Leaf getAppType()
	{
		return appType;
	}
}
