/*
 * Has no parameters; serializerRequest writes nothing, and the command code 0x77 alone makes up
 * the request.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 打开防盗开关命令 00000077
 * 没有参数
 */

public class OpenTheftRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x77;
    }
}
