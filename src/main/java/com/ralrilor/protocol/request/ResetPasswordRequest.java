/*
 * Builds the password-reset command from account, key, check and appType, which serializerRequest
 * writes in that order under code 0x84.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 重置密码命令
 *  <account></account>
 <key></key>
 <check></check>
 <appType></appType>
 */
public class ResetPasswordRequest extends BaseRequest {

    private Leaf account = new Leaf("account");
    private Leaf key = new Leaf("key");
    private Leaf check = new Leaf("check");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        account.serializerLeaf(serializer);
        // key and check come between account and appType; check is the same element name that
        // ConfirmVerificationCodeRequest sends with code 0x81.
        key.serializerLeaf(serializer);
        check.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x84;
    }

    public Leaf getAccount() {
        return account;
    }

    public Leaf getKey() {
        return key;
    }

    public Leaf getCheck() {
        return check;
    }

    public Leaf getAppType() {
        return appType;
    }
}
