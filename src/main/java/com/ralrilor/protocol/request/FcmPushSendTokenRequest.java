/*
 * Builds a push-token command with userId, type and appType, which serializerRequest writes in
 * that order.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 *	Fcm推送发送令牌命令
 */
public class FcmPushSendTokenRequest extends BaseRequest {

    private Leaf userId = new Leaf("userId");
    private Leaf type = new Leaf("type");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        userId.serializerLeaf(serializer);
        type.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        // Returns 0x91, the same code MiPushSendPushTokenRequest uses, and that class writes the
        // same three elements; HwPushSendTokenRequest uses 0x90.
        return 0x91;
    }

    public Leaf getUserId() {
        return userId;
    }

    public Leaf getType() {
        return type;
    }

    public Leaf getAppType() {
        return appType;
    }
}
