/*
 * Builds the message-list query with one parameter: serializerRequest writes only the devId Leaf,
 * reached through getDevId, and getCmd returns 0x3B.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询AWS消息列表 3000003B
 * <devId></devId>
 */
public class GetAwsMessageRequest extends BaseRequest {

    private Leaf devId = new Leaf("devId");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        devId.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x3B;
    }

    public Leaf getDevId() {
        return devId;
    }
}
