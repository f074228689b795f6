/*
 * Builds the reset-owner command from five Leaf fields (userId, password, devId, account and
 * appType), which serializerRequest writes under code 0x8F.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 重置设备主人命令
 <userId></userId>
 <password></password>
 <devId></devId>
 <account></account>
 <appType></appType>
 */
public class ChangeOwnerRequest extends BaseRequest {

    private Leaf userId = new Leaf("userId");
    private Leaf password = new Leaf("password");
    private Leaf devId = new Leaf("devId");
    private Leaf account = new Leaf("account");
    private Leaf appType = new Leaf("appType");

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        // The order matches the element list in the class comment. The fields have no setters, so
        // callers reach them only through the getters, which return these same objects rather than
        // copies.
        userId.serializerLeaf(serializer);
        password.serializerLeaf(serializer);
        devId.serializerLeaf(serializer);
        account.serializerLeaf(serializer);
        appType.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        return 0x8F;
    }

    public Leaf getUserId() {
        return userId;
    }

    public Leaf getPassword() {
        return password;
    }

    public Leaf getDevId() {
        return devId;
    }

    public Leaf getAccount() {
        return account;
    }

    public Leaf getAppType() {
        return appType;
    }
}
