/*
 * Writes one element, start tag, text, end tag, into the given serializer; a value never set is
 * written as empty text, and serializer errors come back as RuntimeException.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 请求报文中的一个叶子节点: <tagName>tagValue</tagName>
 */
public class Leaf {

    private String tagName;
    private String tagValue;

    public Leaf(String tagName) {
        this.tagName = tagName;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public void serializerLeaf(XmlSerializer serializer) {
        try {
            serializer.startTag(null, tagName);
            serializer.text(tagValue == null ? "" : tagValue);
            serializer.endTag(null, tagName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
