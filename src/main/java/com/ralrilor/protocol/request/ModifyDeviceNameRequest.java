/*
 * Builds the rename-device command: serializerRequest writes devId, devName and appType in that
 * order under code 0x87.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 修改设备名称
 * <devId></devId>
 * <devName></devName>
 * <appType></appType>
 */
public class ModifyDeviceNameRequest extends BaseRequest {

    private Leaf devId = new Leaf("devId");
    private Leaf devName = new Leaf("devName");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        // No userId is sent; the body has devId followed by devName, and callers reach both
        // through the getters.
        devId.serializerLeaf(serializer);
        devName.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);

    }

    @Override
    public char getCmd() {
        return 0x87;
    }

    public Leaf getDevId() {
        return devId;
    }

    public Leaf getDevName() {
        return devName;
    }

    public Leaf getAppType() {
        return appType;
    }
}
