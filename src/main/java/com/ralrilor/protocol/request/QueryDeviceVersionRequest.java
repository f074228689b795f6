/*
 * Builds the version query that carries devId and appType, written in that order; its code 0x35 is
 * also returned by the two parameterless version requests.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询设备版本类型命令 30000135
 <devId></devId>
 <appType></appType>
 */
public class QueryDeviceVersionRequest extends BaseRequest{
    private Leaf devId = new Leaf("devId");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        devId.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x35;
    }

    public Leaf getDevId() {
        return devId;
    }

    public Leaf getAppType() {
        return appType;
    }
}
