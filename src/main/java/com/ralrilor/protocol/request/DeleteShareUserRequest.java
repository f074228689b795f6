/*
 * Builds the cancel-share command: serializerRequest writes devId, account and appType in that
 * order, and getCmd returns 0x98.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 取消分享设备
 * <devId></devId>
 <account></account>
 <appType></appType>
 */
public class DeleteShareUserRequest extends BaseRequest {

    private Leaf devId = new Leaf("devId");
    private Leaf account = new Leaf("account");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        // Unlike QueryShareUserRequest, this body has no userId; devId comes first and account
        // second.
        devId.serializerLeaf(serializer);
        account.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x98;
    }

    public Leaf getDevId() {
        return devId;
    }

    public Leaf getAccount() {
        return account;
    }

    public Leaf getAppType() {
        return appType;
    }
}
