/*
 * Drives a device's settings screen through the real screens and the stub server's backend. A
 * signed-in account gets a device bound to it, the home screen loads it into the shared
 * Config.deviceList, and a tap on its row opens the settings. Each test then changes something in
 * the UI and checks both the app's device list and the backend record. Replies arrive
 * asynchronously, so each step waits on a finishing screen or an adapter count before checking.
 */
package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.application.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A device's settings, reached from its row in the device list: rename, delete, share users. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

	@Before
	public void setUp() {
		// Config.deviceList is static and outlives a test, so it is emptied first; openFirstDevice
		// waits for exactly one entry and would otherwise count devices left from an earlier test.
		Config.deviceList.clear();
	}

	@Test
	public void renameTheDeviceThenDeleteIt() {
		Host.signIn("ivy@rename.test", "secret1");
		Host.server().backend().bind("MY1760CC0000000100001", "ivy@rename.test");
		DerviceSettingActivity settings = openFirstDevice();
		settings.findViewById(R.id.ipc_setting_txv_ipc_name).performClick();
		DeviceSettingNameActivity rename = (DeviceSettingNameActivity) Host.next();
		((EditText) rename.findViewById(R.id.alteripcname_edit)).setText("前门");
		rename.findViewById(R.id.alteripcname_btn_sure).performClick();
		Host.waitFor(rename::isFinishing, 5000);
		assertEquals("前门", Config.deviceList.get(0).getNAME());
		// The backend stores the name in its encoded form, so the stored value differs from the
		// text that was typed.
		assertEquals("%C7%B0%C3%C5", Host.server().backend().device("MY1760CC0000000100001").name);

		settings.findViewById(R.id.ipc_setting_v_delete).performClick();
		// The delete only goes through once the sure button of the confirmation dialog is tapped.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		Host.waitFor(settings::isFinishing, 5000);
		assertTrue(Config.deviceList.isEmpty());
		assertNull(Host.server().backend().device("MY1760CC0000000100001").owner());
	}

	@Test
	public void listTheUsersTheDeviceIsSharedWithAndRemoveOne() {
		Host.signIn("jon@share.test", "secret1");
		Host.server().backend().addUser("kim@share.test", "secret1");
		Host.server().backend().addUser("lea@share.test", "secret1");
		// The device is bound to the signed-in account and two more, and the shared list shows
		// only those two others.
		Host.server().backend().bind("ML1758AA0000000200002", "jon@share.test", "kim@share.test", "lea@share.test");
		openFirstDevice().findViewById(R.id.ipc_setting_v_share).performClick();
		SharedUserActivity shared = (SharedUserActivity) Host.next();
		ListView list = (ListView) shared.findViewById(R.id.shared_listview);
		Host.waitFor(() -> list.getAdapter() != null, 5000);
		assertEquals(List.of("kim@share.test", "lea@share.test"), Host.texts(list));
		// Row 0 is the first shared user, so removing it leaves only the second, both in the
		// adapter and in the backend's sharers.
		list.getAdapter().getView(0, null, list).findViewById(R.id.share_user_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		Host.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		assertEquals("lea@share.test", list.getAdapter().getItem(0));
		assertEquals(List.of("lea@share.test"), Host.server().backend().device("ML1758AA0000000200002").sharers().stream().map(u -> u.account).toList());
	}

	/** The home screen lists the account's device; its row opens the device's settings. */
	private static DerviceSettingActivity openFirstDevice() {
		HomeActivity home = Host.launch(HomeActivity.class, new Intent());
		Host.waitFor(() -> Config.deviceList.size() == 1, 5000);
		ListView rows = home.fragDevice.listView;
		// With one device listed, its row is at index 1, so the adapter puts one row ahead of the
		// devices.
		rows.getAdapter().getView(1, null, rows).performClick();
		return (DerviceSettingActivity) Host.next();
	}
}
