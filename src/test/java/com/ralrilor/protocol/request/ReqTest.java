/*
 * Checks the exact string Req.getSendReqXml builds from a LoginRequest: an XML declaration, then a
 * REQ element holding account, password and appType in that order, with &, < and > escaped in text
 * and an unset leaf written as an empty element.
 */
package com.ralrilor.protocol.request;

import static org.junit.Assert.assertEquals;

import com.ralrilor.application.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReqTest {

	@Test
	public void loginRequestIsSentInTheHandBuiltShape() {
		LoginRequest request = new LoginRequest();
		request.getAccount().setTagValue("alice");
		request.getPassword().setTagValue("secret");
		// Both expected strings rely on Config.apptype being enxun.
		request.getAppType().setTagValue(Config.apptype);

		assertEquals("<?xml version=\"1.0\"?><REQ><account>alice</account><password>secret</password>"
				+ "<appType>enxun</appType></REQ>", new Req().getSendReqXml(request));
	}

	@Test
	public void textIsEscapedAndAnUnsetLeafIsAnEmptyElement() {
		LoginRequest request = new LoginRequest();
		request.getAccount().setTagValue("a<b>&c");
		request.getAppType().setTagValue(Config.apptype);

		assertEquals("<?xml version=\"1.0\"?><REQ><account>a&lt;b&gt;&amp;c</account>"
				+ "<password></password><appType>enxun</appType></REQ>", new Req().getSendReqXml(request));
	}
}
