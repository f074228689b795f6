/*
 * Carries no parameters; serializerRequest writes nothing, and the command code 0x52 is the whole
 * request.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置智能锁端注销命令
 * 无参数
 */
public class DeleteLockUserRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x52;
    }
}
