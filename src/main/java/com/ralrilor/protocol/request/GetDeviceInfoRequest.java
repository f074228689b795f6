/*
 * Has no parameters; serializerRequest writes nothing, leaving command code 0x38 as the whole
 * request.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询设备信息命令 30000138
 * 没有参数
 */
public class GetDeviceInfoRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {

    }

    @Override
    public char getCmd() {
        return 0x38;

    }
}
