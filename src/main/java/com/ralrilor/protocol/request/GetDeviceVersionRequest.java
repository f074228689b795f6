/*
 * Behaves exactly like CheckDeviceVersionRequest, with an empty body and command code 0x35;
 * QueryDeviceVersionRequest also uses that code.
 */
package com.ralrilor.protocol.request;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询设备版本类型命令 30000135
 * 没有参数
 */

public class GetDeviceVersionRequest extends BaseRequest {

    @Override
    public void serializerRequest(XmlSerializer serializer) {
    }

    @Override
    public char getCmd() {
        return 0x35;
    }



}
