package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.application.Config;
import com.ralrilor.component.pushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from their screens: country, login and automatic login, register and reset, password change. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Read after each flow to check what the screens saved: TMS_IP, USER_ID, KEY_USER_PSW and the
	 * REMEMBER_PASSWORD and LOGIN_AUTO flags.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.server();
		// deviceList is static, so devices loaded by an earlier test would otherwise add to the
		// size-1 checks.
		Config.deviceList.clear();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	@Test
	public void choosingACountrySavesTheServerAndOpensTheLoginScreen() {
		Activity countries = Host.launch(SelCountryActivity.class, new Intent());
		((ListView) countries.findViewById(R.id.country_lvcountry)).performItemClick(null, 3, 3);
		// Clicking a row opens an alert dialog, and its confirm view leads on to the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		// peekNextStartedActivity only looks and leaves the start in place, so Host.next() can
		// still take it on the next line.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
		assertEquals("127.0.0.1", prefs.getString("TMS_IP", null));
		assertTrue(Host.next() instanceof LoginActivity);
	}

	@Test
	public void loginRefusesEmptyAndWrongThenSavesAndOpensHomeAndLogsInAutomaticallyNextTime() {
		// The user owns exactly one device, which the later assertions that deviceList has size 1
		// rely on.
		Host.server().backend().addUser("ann@login.test", "secret1");
		Host.server().backend().bind("ML1758AA0000000100001", "ann@login.test");
		// A server address must be stored before logging in; this stands in for choosing a
		// country.
		prefs.edit().putString("TMS_IP", "127.0.0.1").commit();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_edt_account)).setText("ann@login.test");
		// Only the account is filled in, so the empty-field toast is expected at once and is
		// asserted without waiting.
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_edt_pwd)).setText("wrong1");
		login.findViewById(R.id.login_btn_login).performClick();
		// A wrong password only gets its refusal after the server answers, so this check waits.
		Host.waitFor(() -> login.getString(R.string.login_loginFail).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(login.getString(R.string.login_loginFail), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.login_edt_pwd)).setText("secret1");
		((CheckBox) login.findViewById(R.id.login_cb_auto)).setChecked(true);
		// With the auto checkbox ticked, a successful login must save the password, both login
		// flags, the user id and the single device.
		login.findViewById(R.id.login_btn_login).performClick();
		Host.waitFor(login::isFinishing, 5000);
		// Besides opening the home screen, the login starts pushService.
		assertEquals(pushService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertTrue(Host.next() instanceof HomeActivity);
		assertEquals(Host.server().backend().user("ann@login.test").userId, prefs.getString("USER_ID", null));
		assertEquals("secret1", prefs.getString("KEY_USER_PSW", null));
		assertTrue(prefs.getBoolean("REMEMBER_PASSWORD", false) && prefs.getBoolean("LOGIN_AUTO", false));
		assertEquals(1, Config.deviceList.size());

		// Cleared again, so the size of 1 after the next start proves that the automatic login
		// reloaded the devices itself.
		Config.deviceList.clear();
		// A new splash launch stands for the next app start; with LOGIN_AUTO saved, it must reach
		// the home screen without the login screen.
		Activity splash = Host.launch(LauchActivity.class, new Intent());
		Host.grantAsked(splash);
		Host.waitFor(splash::isFinishing, 5000);
		assertTrue(Host.next() instanceof HomeActivity);
		assertEquals(1, Config.deviceList.size());

		// Changing the password on the backend makes the saved one stale, so the automatic login
		// fails and lands on the login screen with the failure toast.
		Host.server().backend().user("ann@login.test").password = "changed";
		splash = Host.launch(LauchActivity.class, new Intent());
		Host.grantAsked(splash);
		Host.waitFor(splash::isFinishing, 5000);
		assertTrue(Host.next() instanceof LoginActivity);
		assertEquals(splash.getString(R.string.login_loginFail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerThenResetTheForgottenPasswordWithTheCodeFromTheServer() {
		prefs.edit().putString("TMS_IP", "127.0.0.1").commit();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_txv_register).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.account_edt_account)).setText("cid@reset.test");
		((EditText) dialog.findViewById(R.id.account_edt_pwd)).setText("first1");
		dialog.findViewById(R.id.login_txv_sure).performClick();
		toast(login, R.string.login_register_ok);
		assertEquals("first1", Host.server().backend().user("cid@reset.test").password);

		login.findViewById(R.id.login_txv_forget).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The forgot-password dialog opens prefilled with the account that was just registered.
		assertEquals("cid@reset.test", ((EditText) dialog.findViewById(R.id.account_edt_account)).getText().toString());
		dialog.findViewById(R.id.account_txv_send).performClick();
		toast(login, R.string.login_code_sent);
		((EditText) dialog.findViewById(R.id.account_edt_pwd)).setText("second2");
		((EditText) dialog.findViewById(R.id.account_edt_code)).setText("x" + Host.server().backend().code("cid@reset.test"));
		// The code is the real one with "x" in front, so it is wrong; the refusal is checked
		// before the right code is entered.
		dialog.findViewById(R.id.login_txv_sure).performClick();
		toast(login, R.string.login_code_wrong);
		((EditText) dialog.findViewById(R.id.account_edt_code)).setText(Host.server().command("code cid@reset.test"));
		dialog.findViewById(R.id.login_txv_sure).performClick();
		toast(login, R.string.login_reset_ok);
		assertEquals("second2", Host.server().backend().user("cid@reset.test").password);
	}

	@Test
	public void changePasswordChecksLengthRepeatAndOldPasswordThenKeepsTheNewOneForTheNextLogin() {
		Host.signIn("dee@pwd.test", "secret1");
		AlterUserPwdActivity alter = Host.launch(AlterUserPwdActivity.class, new Intent());
		// Each row holds the old password, the new one and its repeat. The first three rows fail
		// on length, on mismatch and on a wrong old password, and only the fourth row is valid.
		String[][] tries = { { "secret1", "short", "short" }, { "secret1", "newpass1", "newpass2" }, { "wrong11", "newpass1", "newpass1" },
				{ "secret1", "newpass1", "newpass1" } };
		// The expected toasts, in the same order as the tries.
		int[] answers = { R.string.foundpassword_pwd_length, R.string.foundpassword_notsame, R.string.foundpassword_oldpwdErr,
				R.string.foundpassword_modifyOK };
		for (int i = 0; i < tries.length; i++) {
			((EditText) alter.findViewById(R.id.alteruserpwd_edt_old)).setText(tries[i][0]);
			((EditText) alter.findViewById(R.id.alteruserpwd_edt_new)).setText(tries[i][1]);
			((EditText) alter.findViewById(R.id.alteruserpwd_edt_new2)).setText(tries[i][2]);
			alter.findViewById(R.id.alteruserpwd_btn_sure).performClick();
			toast(alter, answers[i]);
			// Only the last try (i == 3) finishes the screen; each failed try leaves it open for
			// the next.
			assertEquals(i == 3, alter.isFinishing());
		}
		assertEquals("newpass1", Host.server().backend().user("dee@pwd.test").password);
		// The new password is also kept locally, so the next automatic login uses it.
		assertEquals("newpass1", prefs.getString("KEY_USER_PSW", null));
	}

	/**
	 * Waits up to 5 s for the given string to be the latest toast, then asserts it so that a
	 * timeout fails with both texts shown.
	 */
	private static void toast(Activity activity, int text) {
		Host.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}
}
