/*
 * Builds the verification-code check: serializerRequest writes account, check and appType in that
 * order, with command code 0x81.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 验证码核对命令
 *  <account></account>
 <check></check>
 <appType></appType>
 */
public class ConfirmVerificationCodeRequest extends BaseRequest {

    private Leaf account = new Leaf("account");
    private Leaf check = new Leaf("check");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        account.serializerLeaf(serializer);
        check.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        // The eight-digit literal is a constant that fits in char, so it compiles without a cast
        // and returns 0x81, that is 129.
        return 0x00000081;
    }

    public Leaf getAccount() {
        return account;
    }

    public Leaf getCheck() {
        return check;
    }

    public Leaf getAppType() {
        return appType;
    }
}
