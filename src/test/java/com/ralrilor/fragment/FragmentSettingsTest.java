/*
 * Opens HomeActivity with a user id already stored in the sanzhonghuichuang preferences, switches
 * to the settings tab and checks what the rows do: do-not-disturb, the call ringtone, the
 * language, the country and the about screens. Incoming calls are simulated by handing a MsgPush
 * to Function.createCall and reading which activity it starts. Effects are read from toasts,
 * stored preferences, the started intents, and the ShadowMediaPlayer that the call screen creates.
 */
package com.ralrilor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.activity.AboutActivity;
import com.ralrilor.activity.HelpActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.PermissionSetActivity;
import com.ralrilor.activity.PlayCallActivity;
import com.ralrilor.activity.SelCountryActivity;
import com.ralrilor.component.Function;
import com.ralrilor.component.MsgPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The settings tab, as the user reaches it on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {

	private SharedPreferences prefs;

	@Before
	public void logIn() {
		// Robolectric reports the overlay permission as granted for every test.
		ShadowSettings.setCanDrawOverlays(true);
		// Host.server() is called only for its effect, and its return value is not used.
		Host.server();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
		// No login screen is used. The stored KEY_USER_ID is the account the settings tab shows.
		prefs.edit().putString("KEY_USER_ID", "alice@example.com").commit();
	}

	private static HomeActivity settings() {
		HomeActivity home = Host.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		home.findViewById(R.id.home_v_setting).performClick();
		// Host.run gives the tab switch a second to complete before the rows are looked up.
		Host.run(1000);
		return home;
	}

	private static View row(HomeActivity home, int id) {
		return home.fragSetting.getView().findViewById(id);
	}

	/** A doorbell call arrives by push; returns the call screen it opens, or null. */
	private static Intent call(String time) {
		// Activities started earlier are drained, so the intent returned belongs to this call
		// alone and null means the call opened no screen.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Function.createCall(new MsgPush("ML1758AA0000000100001", "IBELL-000001-AAAAA", "01", "Door", time, ""),
				RuntimeEnvironment.getApplication());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void showsTheAccountAndDoNotDisturbHoldsBackCalls() {
		HomeActivity home = settings();
		assertEquals("alice@example.com", ((TextView) row(home, R.id.fragment_settings_txv_user)).getText().toString());
		row(home, R.id.img_switch).performClick();
		assertEquals(home.getString(R.string.hint_disturb), ShadowToast.getTextOfLatestToast());
		// The switch stores isDisturbOpen and no call screen opens. The second click turns it off,
		// and the next call reaches PlayCallActivity.
		assertTrue(prefs.getBoolean("isDisturbOpen", false));
		assertNull(call("20261218100000"));
		row(home, R.id.img_switch).performClick();
		assertEquals(PlayCallActivity.class.getName(), call("20261218100100").getComponent().getClassName());
	}

	@Test
	public void theRingtonePickedIsTheOneACallRingsWith() {
		HomeActivity home = settings();
		row(home, R.id.fragment_settings_v_ring).performClick();
		Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
		// With nothing saved, the picker opens preselected on the phone's default ringtone.
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
				picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		Uri bell = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult delivers the chosen Uri as if the picker had returned it.
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		assertEquals(home.getString(R.string.ring_success), ShadowToast.getTextOfLatestToast());

		// Media info for the Uri lets the shadow player accept it, and the create listener
		// captures the player that the call screen makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, bell), new ShadowMediaPlayer.MediaInfo());
		final ShadowMediaPlayer[] ring = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> ring[0] = shadow);
		Intent ringing = call("20261218110000");
		Activity callScreen = Host.launch(PlayCallActivity.class, ringing);
		// The call screen's player must be set to the picked Uri.
		assertEquals(DataSource.toDataSource(home, bell), ring[0].getDataSource());
		callScreen.finish();

		// the default again: the call rings with the phone's ringtone
		row(home, R.id.fragment_settings_v_ring).performClick();
		picker = shadowOf(home).getNextStartedActivityForResult().intent;
		// The picker now opens preselected on the saved choice.
		assertEquals(bell, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)));
		// Picking the default removes mCustomRingtone instead of storing the default Uri.
		assertFalse(prefs.contains("mCustomRingtone"));
	}

	@Test
	public void theLanguageChosenSwitchesTheTexts() {
		HomeActivity home = settings();
		row(home, R.id.fragment_settings_v_language).performClick();
		Dialog languages = ShadowDialog.getLatestDialog();
		// Automatic is the marked choice at first.
		assertEquals(View.VISIBLE, languages.findViewById(R.id.language_auto_selected).getVisibility());
		languages.findViewById(R.id.language_zh).performClick();
		// Choosing a language restarts the home screen, which Host.next returns.
		HomeActivity chinese = (HomeActivity) Host.next();
		assertEquals("设备", ((TextView) chinese.findViewById(R.id.home_txv_device)).getText().toString());
		chinese.findViewById(R.id.home_v_setting).performClick();
		Host.run(1000);
		assertTrue(Host.texts(chinese.fragSetting.getView()).contains("语言"));
		// the app starts again in a phone set to English: the choice holds
		RuntimeEnvironment.setQualifiers("en-rUS");
		RuntimeEnvironment.getApplication().onCreate();
		// Rerunning the application's onCreate under English qualifiers acts as a new start, and
		// the stored Chinese choice must win over the phone's locale.
		chinese = settings();
		assertEquals("设备", ((TextView) chinese.findViewById(R.id.home_txv_device)).getText().toString());
		row(chinese, R.id.fragment_settings_v_language).performClick();
		languages = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, languages.findViewById(R.id.language_zh_selected).getVisibility());
		languages.findViewById(R.id.language_auto).performClick();
		HomeActivity system = (HomeActivity) Host.next();
		assertEquals("Devices", ((TextView) system.findViewById(R.id.home_txv_device)).getText().toString());
		// Automatic stores DEFAULT under Language and brings back the phone's English texts.
		assertEquals("DEFAULT", prefs.getString("Language", null));
	}

	@Test
	public void countryLeadsBackToTheCountryListAndAboutToHelpAndPermissions() {
		HomeActivity home = settings();
		row(home, R.id.fragment_settings_v_country).performClick();
		// The country row asks for confirmation first, and confirming opens SelCountryActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertTrue(Host.next() instanceof SelCountryActivity);

		row(home, R.id.fragment_settings_v_about).performClick();
		AboutActivity about = (AboutActivity) Host.next();
		View root = about.getWindow().getDecorView();
		// The about screen must show about_version formatted with 1.0.0 among its texts.
		assertTrue(Host.texts(root).contains(about.getString(R.string.about_version, "1.0.0")));
		// Host.withText finds the view showing the given text, and its click opens the next
		// screen.
		Host.withText(root, about.getString(R.string.about_help)).performClick();
		assertTrue(Host.next() instanceof HelpActivity);
		Host.withText(root, about.getString(R.string.about_permission)).performClick();
		assertTrue(Host.next() instanceof PermissionSetActivity);
	}
}
