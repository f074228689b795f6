package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * Carries no fields: serializerRequest writes nothing, and getCmd gives command code 0x44.
 */
public class UnbindSmartLockRequest extends BaseRequest {
    @Override
    public void serializerRequest(XmlSerializer serializer) {


    }

    @Override
    public char getCmd() {
        return 0x44;
    }
}
