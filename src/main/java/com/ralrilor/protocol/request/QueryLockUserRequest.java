/*
 * Has no parameters; serializerRequest writes nothing, so the command code 0x50 is the whole
 * request.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置智能锁端披露口令信息命令
 * 无参数
 */
public class QueryLockUserRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {

    }

    @Override
    public char getCmd() {
        return 0x50;

    }
}
