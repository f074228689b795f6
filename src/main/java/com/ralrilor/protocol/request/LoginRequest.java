/*
 * Builds the login command: serializerRequest writes account, password and appType in that order,
 * and getCmd returns 0x80, the code named in the class comment.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 登录命令 80
 * <account></account>
 * <password></password>
 * <appType></appType>
 */
public class LoginRequest extends BaseRequest {

    private Leaf account = new Leaf("account");
    private Leaf password = new Leaf("password");
    private Leaf appType = new Leaf("appType");

    public LoginRequest() {
    }

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        account.serializerLeaf(serializer);
        password.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x80;
    }

    /**
     * Returns the field itself rather than a copy, the same object serializerRequest writes.
     */
    public Leaf getAccount() {
        return account;
    }

    /**
     * Each setter swaps the object that serializerRequest writes in that slot; passing null here
     * makes serializerRequest throw NullPointerException.
     */
    public void setAccount(Leaf account) {
        this.account = account;
    }

    public Leaf getPassword() {
        return password;
    }

    public void setPassword(Leaf password) {
        this.password = password;
    }

    public Leaf getAppType() {
        return appType;
    }

    public void setAppType(Leaf appType) {
        this.appType = appType;
    }
}
