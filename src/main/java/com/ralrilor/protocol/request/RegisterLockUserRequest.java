/*
 * Builds the lock-side registration command, whose two elements USER and PWD have upper-case names
 * unlike the other requests; serializerRequest writes USER then PWD under code 0x51.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置智能锁端注册命令
 * <USER></USER>
 * <PWD></PWD>
 */
public class RegisterLockUserRequest extends BaseRequest {
    private Leaf USER = new Leaf("USER");
    private Leaf PWD = new Leaf("PWD");

    public RegisterLockUserRequest() {
    }

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        USER.serializerLeaf(serializer);
        PWD.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x51;
    }

    public Leaf getUSER() {
        return USER;
    }

    public Leaf getPWD() {
        return PWD;
    }
}
