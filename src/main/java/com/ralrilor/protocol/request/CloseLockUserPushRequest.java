/*
 * Has no parameters; the request consists of command code 0x53, while OpenLockUserPushRequest uses
 * 0x54.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置智能锁端密码推送命令
 * 没有参数
 */
public class CloseLockUserPushRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x53;

    }
}
