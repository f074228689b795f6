/*
 * Request that writes an account Leaf followed by an appType Leaf and reports command code 0x83.
 * Both Leaf objects are created in the constructor and exposed only through getters.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

public class SendVerificationCodeQequest extends BaseRequest 
{
	private Leaf account;
	private Leaf appType;

	public SendVerificationCodeQequest()
	{
		account = new Leaf("account");
		appType = new Leaf("appType");
	}
	
	@Override
    public void serializerRequest(XmlSerializer serializer)
    {
        account.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd()
    {
        return 0x83;
    }

	public Leaf getAccount()
	{
		return account;
	}

	public Leaf getAppType()
	{
		return appType;
	}
}
