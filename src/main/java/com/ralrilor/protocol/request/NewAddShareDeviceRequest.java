/*
 * Builds the shared-device binding command: serializerRequest writes userId, devId, appType and
 * then the owner field, under code 0x89.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 通知后台绑定分享设备
 */
public class NewAddShareDeviceRequest extends BaseRequest {
    private Leaf userId = new Leaf("userId");
    private Leaf devId = new Leaf("devId");
    /**
     * The field is named owner but its element is ownerAccount, the same element that
     * RequestShareDeviceRequest uses.
     */
    private Leaf owner = new Leaf("ownerAccount");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        userId.serializerLeaf(serializer);
        devId.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
        // owner is written last, after appType, so the element order differs from the field
        // declaration order and from RequestShareDeviceRequest.
        owner.serializerLeaf(serializer);
    }


    @Override
    public char getCmd() {
        return 0x89;
    }

    public Leaf getUserId() {
        return userId;
    }

    public void setUserId(Leaf userId) {
        this.userId = userId;
    }

    public Leaf getDevId() {
        return devId;
    }

    public void setDevId(Leaf devId) {
        this.devId = devId;
    }


    public Leaf getAppType() {
        return appType;
    }

    public void setAppType(Leaf appType) {
        this.appType = appType;
    }

    public Leaf getOwner() {
        return owner;
    }
}
