/*
 * Builds the registration command: serializerRequest writes account, password and appType in that
 * order, the same shape as LoginRequest.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 注册命令 00000082
 * <account></account>
 * <password></password>
 * <appType></appType>
 */
public class RegisterRequest extends BaseRequest {

    private Leaf account = new Leaf("account");
    private Leaf password = new Leaf("password");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        account.serializerLeaf(serializer);
        password.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        // The padded literal fits in char and returns 0x82 (130), two above LoginRequest's 0x80.
        return 0x00000082;
    }

    public Leaf getAccount() {
        return account;
    }

    public Leaf getPassword() {
        return password;
    }

    public Leaf getAppType() {
        return appType;
    }
}
