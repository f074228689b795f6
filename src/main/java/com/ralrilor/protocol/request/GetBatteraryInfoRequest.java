/*
 * Has no parameters; serializerRequest writes nothing, and the command code 0x36 alone identifies
 * the request.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询设备电量信息命令 30000136
 * 没有参数
 */
public class GetBatteraryInfoRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x36;
    }
}
