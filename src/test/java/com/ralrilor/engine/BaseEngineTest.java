/*
 * Checks BaseEngine.getBaseResult. A reply rooted at RES gives its result code, with or without an
 * XML declaration. A reply with a different root, or a null reply, gives null.
 */
package com.ralrilor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseEngineTest {

	private final BaseEngine engine = new BaseEngine(RuntimeEnvironment.getApplication());

	@Test
	public void replyUnderResGivesItsResultCode() {
		assertEquals(3, engine.getBaseResult("<?xml version=\"1.0\"?><RES><result>3</result></RES>").getResultCode());
		assertEquals(0, engine.getBaseResult("<RES><result>0</result></RES>").getResultCode());
	}

	@Test
	public void replyWithoutResOrWithoutReplyIsNull() {
		assertNull(engine.getBaseResult("<REQ><result>0</result></REQ>"));
		assertNull(engine.getBaseResult(null));
	}
}
