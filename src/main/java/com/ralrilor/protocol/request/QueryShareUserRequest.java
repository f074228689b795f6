/*
 * Builds the query for a device's share users: serializerRequest writes userId, devId and appType
 * in that order, under code 0x97.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询设备分享用户
 <userId></userId>
 <devId></devId>
 <appType></appType>
 */
public class QueryShareUserRequest extends BaseRequest{

    private Leaf userId = new Leaf("userId");
    private Leaf devId = new Leaf("devId");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        // DeleteDeviceRequest and CheckDeviceIsShareQequest have the same element list and order,
        // so only the command code tells these bodies apart.
        userId.serializerLeaf(serializer);
        devId.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x97;
    }

    public Leaf getUserId() {
        return userId;
    }

    public Leaf getDevId() {
        return devId;
    }

    public Leaf getAppType() {
        return appType;
    }
}
