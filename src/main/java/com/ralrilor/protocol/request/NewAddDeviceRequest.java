/*
 * Builds an add-device command with the same three elements as AddDeviceRequest (userId, devId and
 * appType, in that order) but under code 0x88 instead of 0x85.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 新增设备命令
 <userId></userId>
 <devId></devId>
 <appType></appType>
 */
public class NewAddDeviceRequest extends BaseRequest{
    private Leaf userId = new Leaf("userId");
    private Leaf devId = new Leaf("devId");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        userId.serializerLeaf(serializer);
        devId.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }


    @Override
    public char getCmd() {
        return 0x88;
    }

    public Leaf getUserId() {
        return userId;
    }

    /**
     * The setters swap the objects that serializerRequest writes; a null in any slot makes
     * serializerRequest throw NullPointerException.
     */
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
}
