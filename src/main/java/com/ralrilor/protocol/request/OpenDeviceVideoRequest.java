/*
 * Has no parameters; serializerRequest writes nothing, and getCmd returns 0x40, the value
 * OpenSDcardRequest also returns.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 打开设备摄像头命令
 * 没有参数
 */
public class OpenDeviceVideoRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x40;
    }
}
