/*
 * Each request here supplies a body writer and a char command code.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

public abstract class BaseRequest {

    public abstract void serializerRequest(XmlSerializer serializer);

    public abstract char getCmd();
}
