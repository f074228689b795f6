/*
 * Builds a request whose body is one company element, sent under command code 0xF2.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 第三方多客户端更新命令 000000F2
 * <company></company>
 */
public class GetTmsIPRequest extends BaseRequest{

    private Leaf company = new Leaf("company");

    public GetTmsIPRequest() {
    }

    @Override
    public void serializerRequest(XmlSerializer serializer) {
        company.serializerLeaf(serializer);
    }

    @Override
    public char getCmd() {
        // The mask keeps the low byte: 0xF2F2F2F2 & 0xF2 gives 0xF2 (242), a constant small enough
        // to return as char.
        return 0xF2F2F2F2 & 0x000000F2;
    }

    public Leaf getCompany() {
        return company;
    }

    public void setCompany(Leaf company) {
        this.company = company;
    }
}
