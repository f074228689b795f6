/*
 * Has no parameters; serializerRequest writes nothing, so the request is just command code 0x45.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 格式化SD卡命令 30000145
 * 没有参数
 */
public class FormatDeviceSdCardRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x45;

    }
}
