/*
 * Builds a push-token command that, unlike FcmPushSendTokenRequest and MiPushSendPushTokenRequest,
 * carries a token element; serializerRequest writes userId, token, type and appType under code
 * 0x90.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 *	Hw推送发送令牌命令
 <userId></userId>
 <token></token>
 <type></type>
 <appType></appType>
 */
public class HwPushSendTokenRequest extends BaseRequest{

    private Leaf userId = new Leaf("userId");
    private Leaf token = new Leaf("token");
    private Leaf type = new Leaf("type");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        // The order follows the class comment's element list; token sits between userId and type,
        // and callers reach all four fields only through the getters.
        userId.serializerLeaf(serializer);
        token.serializerLeaf(serializer);
        type.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x90;
    }

    public Leaf getUserId() {
        return userId;
    }

    public Leaf getToken() {
        return token;
    }

    public Leaf getType() {
        return type;
    }

    public Leaf getAppType() {
        return appType;
    }
}
