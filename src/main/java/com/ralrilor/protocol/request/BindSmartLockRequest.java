/*
 * Carries no body: serializerRequest writes nothing and getCmd returns 0x43, so the command code
 * alone identifies the request.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置智能锁端绑定免费命令 30000143
 * 无参数
 */
public class BindSmartLockRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x43;
    }
}
