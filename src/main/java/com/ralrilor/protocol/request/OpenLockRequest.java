/*
 * Describes the lock-opening command: getCmd gives code 0x33 and serializerRequest adds no
 * elements, while a message string can be stored and read back through its accessors.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 开锁请求命令 30000133
 * 没有参数
 */
public class OpenLockRequest extends BaseRequest {
    private String message;

    public OpenLockRequest() {
    }

    @Override
    public void serializerRequest(XmlSerializer serializer) {

    }

    @Override
    public char getCmd() {
        return 0x33;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
