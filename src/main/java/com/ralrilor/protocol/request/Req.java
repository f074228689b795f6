/*
 * Builds a request's full text: the XML declaration is written by hand, then a REQ element whose
 * children the request writes into the same serializer; flush is needed before the writer holds
 * everything. Errors come back as RuntimeException.
 */
package com.ralrilor.protocol.request;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 请求报文: <?xml version="1.0"?><REQ>...</REQ>
 */
public class Req {

    public String getSendReqXml(BaseRequest request) {
        try {
            StringWriter writer = new StringWriter();
            writer.write("<?xml version=\"1.0\"?>");
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startTag(null, "REQ");
            request.serializerRequest(serializer);
            serializer.endTag(null, "REQ");
            serializer.flush();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
