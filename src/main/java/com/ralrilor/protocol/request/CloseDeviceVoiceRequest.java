/*
 * Has no parameters; serializerRequest writes nothing and getCmd returns 0x32, next to
 * OpenDeviceVoiceRequest's 0x31.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置语音接收命令 30000132
 * 没有参数
 */
public class CloseDeviceVoiceRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x32;

    }
}
