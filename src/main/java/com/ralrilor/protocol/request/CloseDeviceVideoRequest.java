/*
 * Has no parameters: serializerRequest writes nothing, so the request is only its command code
 * 0x29.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 关闭设备摄像头命令 30000129
 * 没有参数
 */
public class CloseDeviceVideoRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x29;
    }
}
