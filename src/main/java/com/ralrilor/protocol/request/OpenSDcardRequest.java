/*
 * Has no parameters; the request is just command code 0x40, which OpenDeviceVideoRequest also
 * returns.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 打开SD卡命令
 */
public class OpenSDcardRequest extends BaseRequest {


    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x40;
    }

}
