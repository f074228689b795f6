/*
 * Builds the share-device request: serializerRequest writes userId, devId, ownerAccount and
 * appType in that order under code 0x8B.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 分享设备请求命令 0000008B
 * <userId></userId>
 <devId></devId>
 <ownerAccount></ownerAccount>
 <appType></appType>
 */
public class RequestShareDeviceRequest extends BaseRequest {

    private Leaf userId = new Leaf("userId");
    private Leaf devId = new Leaf("devId");
    private Leaf ownerAccount = new Leaf("ownerAccount");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        userId.serializerLeaf(serializer);
        devId.serializerLeaf(serializer);
        // Here ownerAccount comes before appType, while NewAddShareDeviceRequest writes the same
        // ownerAccount element after appType, so the two bodies differ in order.
        ownerAccount.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x8B;
    }

    public Leaf getUserId() {
        return userId;
    }

    public Leaf getDevId() {
        return devId;
    }

    public Leaf getOwnerAccount() {
        return ownerAccount;
    }

    public Leaf getAppType() {
        return appType;
    }
}
