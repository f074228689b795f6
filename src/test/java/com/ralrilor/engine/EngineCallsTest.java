/*
 * Drives UserEngine and CommonEngine, obtained from BeanFactory for the Robolectric application,
 * against the server that Host starts. Each test then checks both the parsed result and the
 * backend's records afterwards. Every test first signs in through Host and shapes the backend with
 * users, bindings and device fields, so the engine calls see exactly those records.
 */
package com.ralrilor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ralrilor.Host;
import com.ralrilor.application.Device;
import com.ralrilor.protocol.result.AwsMessageResult;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.util.BeanFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

/** The engines' calls against the stand-in server, as the screens make them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

	/**
	 * One application serves all engines of the class. The refusal test removes its saved server
	 * address, so that step comes after the calls that still need the server.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loginReplyGivesTheUserAndItsOwnAndSharedDevicesWithTheirNamesDecoded() {
		// signIn returns the user id that the login reply must report back.
		String userId = Host.signIn("pam@parse.test", "secret1");
		Backend backend = Host.server().backend();
		backend.addUser("rex@parse.test", "secret1");
		// bind takes the device id, then the owner, then any accounts it is shared with, so the
		// next device belongs to the other user and is shared with this one.
		backend.bind("MY1760CC0000000100001", "pam@parse.test");
		backend.bind("ML1758AA0000000200002", "rex@parse.test", "pam@parse.test");
		// The name is stored percent-escaped, and the assertion below expects it decoded in the
		// login result.
		backend.device("ML1758AA0000000200002").name = "%C7%B0%C3%C5";
		LoginResult login = BeanFactory.getEngineImpl(UserEngine.class, app).login("pam@parse.test", "secret1");
		assertEquals(0, login.getResultCode());
		assertEquals(userId, login.getUserId());
		assertEquals(2, login.getDevices().size());
		// The reply lists the shared device at index 0 and the owned one at index 1.
		Device shared = login.getDevices().get(0), own = login.getDevices().get(1);
		// OWN is 0 for the shared device and 1 for the owned one. The shared entry also carries
		// its device key and type 01, while the owned one's type is 02.
		assertEquals("ML1758AA0000000200002 前门 0 P3W8N5R1 01", shared.getID() + " " + shared.getNAME() + " " + shared.getOWN()
				+ " " + shared.getDevKey() + " " + shared.getTYPE());
		assertEquals("MY1760CC0000000100001 1 02", own.getID() + " " + own.getOWN() + " " + own.getTYPE());
	}

	@Test
	public void refusedLoginIsItsResultCodeAndNoServerGivesNull() {
		Host.signIn("sam@refuse.test", "secret1");
		UserEngine users = BeanFactory.getEngineImpl(UserEngine.class, app);
		// A wrong password gives code 1 and an unknown account gives code 2.
		assertEquals(1, users.login("sam@refuse.test", "wrong").getResultCode());
		assertEquals(2, users.login("nobody", "secret1").getResultCode());
		// Without TMS_IP the engine has no server address, and login then returns null instead of
		// a result.
		app.getSharedPreferences("sanzhonghuichuang", 0).edit().remove("TMS_IP").commit();
		assertNull(BeanFactory.getEngineImpl(UserEngine.class, app).login("sam@refuse.test", "secret1"));
	}

	@Test
	public void theOtherCallsDoWhatTheySay() {
		Backend backend = Host.server().backend();
		backend.addUser("uma@calls.test", "secret1");
		Host.signIn("tom@calls.test", "secret1");
		String id = "ML1758AA0000000100001";
		// A null owner leaves the device unbound, so that addDevice can claim it for the signed-in
		// account.
		backend.bind(id, null);
		backend.device(id).online = true;
		UserEngine users = BeanFactory.getEngineImpl(UserEngine.class, app);
		CommonEngine common = BeanFactory.getEngineImpl(CommonEngine.class, app);
		// addDevice makes the signed-in account the owner, which checkDeviceIsShare then reports
		// as own = 1.
		assertEquals(0, users.addDevice(id).getResultCode());
		assertEquals("tom@calls.test", backend.device(id).owner().account);
		assertEquals(1, common.checkDeviceIsShare(id).getOwn());
		// Only the first 16 characters of the id are sent, yet the backend files the zone under
		// the full id.
		assertEquals(0, users.sendTimeZone(id.substring(0, 16), "8.0").getResultCode());
		assertEquals("8.0", backend.timeZone(id));
		assertEquals("ML_1758_V1.0.4.bin", common.queryDeviceVersion(id).getVersion());
		// The four storage fields are joined into one string, so a single comparison checks them
		// all.
		AwsMessageResult aws = common.getAwsMessage(id);
		assertEquals("STUBACCESSKEY AWS4stubsecret doorbell cn-north-1", aws.getAwsAccessKeyId() + " " + aws.getAwsSecretAccessKey()
				+ " " + aws.getAwsBucketName() + " " + aws.getRegion());
		// getTmsIp answers with the loopback address the server runs on.
		assertEquals("127.0.0.1", common.getTmsIp("enxun").getTmsIp());
		// The Huawei call stores both the token and the push type. The Xiaomi and FCM calls pass
		// only a type, and the checks after them look only at pushType.
		assertEquals(0, common.hwPushSendToken("HW", "token-1").getResultCode());
		assertEquals("token-1 HW", backend.user("tom@calls.test").token + " " + backend.user("tom@calls.test").pushType);
		assertEquals(0, common.miPushSendToken("XM").getResultCode());
		assertEquals("XM", backend.user("tom@calls.test").pushType);
		assertEquals(0, common.fcmPushSendToken("GCM").getResultCode());
		assertEquals("GCM", backend.user("tom@calls.test").pushType);
		// changeOwner needs the new owner's password. A wrong one gives code 1, and the right one
		// moves the device.
		assertEquals(1, users.changeOwner("uma@calls.test", "wrong", id).getResultCode());
		assertEquals(0, users.changeOwner("uma@calls.test", "secret1", id).getResultCode());
		assertEquals("uma@calls.test", backend.device(id).owner().account);
		// Once the device is another's and not shared with this account, checkDeviceIsShare
		// answers code 2.
		assertEquals(2, common.checkDeviceIsShare(id).getResultCode());
	}
}
