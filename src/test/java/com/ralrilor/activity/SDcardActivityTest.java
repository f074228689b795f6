package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stub.Doorbell;

/** The pictures on the device's SD card, opened from the settings during a call. */
@RunWith(RobolectricTestRunner.class)
public class SDcardActivityTest extends CallScreens {

	@Test
	public void theSdCardListsTheEventPicturesOfAPickedDayAndOpensOne() {
		Doorbell d = Host.server().backend().device("MY1760CC0000000100001");
		PlayCallActivity screen = answered(d.id);
		screen.findViewById(R.id.btn_setting).performClick();
		ActivityController<PlaySettingActivity> settings = open(PlaySettingActivity.class);
		Host.waitFor(() -> settings.get().findViewById(R.id.play_setting_sd).getVisibility() == View.VISIBLE, 3000);
		settings.get().findViewById(R.id.play_setting_sd).performClick();
		ActivityController<SDcardActivity> card = open(SDcardActivity.class);
		SDcardActivity sd = card.get();
		ExpandableListView list = sd.findViewById(R.id.expendlist);
		Host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0, 3000);

		// while another day loads, the list shown keeps reading the day it shows
		d.delayMs = 600;
		String shown = choose(sd, -3);
		Host.waitFor(() -> false, 300);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		Host.waitFor(() -> ((TextView) sd.findViewById(R.id.sd_tv_date)).getText().toString().equals(shown), 5000);
		d.delayMs = 0;
		assertEquals(View.VISIBLE, sd.findViewById(R.id.sd_hint).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		pick(sd, -1);
		Host.print(sd);
		// the IR pair, a single picture, a burst of three, the theft picture
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals(java.util.Arrays.asList(2, 1, 3, 1), java.util.Arrays.asList(list.getExpandableListAdapter().getChildrenCount(0),
				list.getExpandableListAdapter().getChildrenCount(1), list.getExpandableListAdapter().getChildrenCount(2),
				list.getExpandableListAdapter().getChildrenCount(3)));
		String texts = String.join("|", Host.texts(list));
		assertTrue(texts, texts.contains(sd.getString(R.string.type2)) && texts.contains(sd.getString(R.string.type3)));

		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog), 3000);
		ImageView full = (ImageView) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
		assertEquals(320, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

		// a lost link closes every screen of the call
		Host.server().command("drop " + d.id);
		Host.waitFor(() -> screen.isFinishing(), 5000);
		assertEquals(sd.getString(R.string.p2p_unconnect), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_txv_msg)).getText().toString());
		assertTrue(sd.isFinishing() && settings.get().isFinishing());
		card.pause().stop().destroy();
		settings.pause().stop().destroy();
		call.pause().stop().destroy();
	}

	/** Picks the day so many days from today in the date dialog, and waits for its list. */
	static void pick(SDcardActivity sd, int days) {
		String shown = choose(sd, days);
		Host.waitFor(() -> ((TextView) sd.findViewById(R.id.sd_tv_date)).getText().toString().equals(shown), 3000);
		Host.run(100);
	}

	/** Picks the day so many days from today in the date dialog; returns the date that its list will show. */
	static String choose(SDcardActivity sd, int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		((View) sd.findViewById(R.id.sd_tv_date).getParent()).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		DatePicker date = Host.find(picker.getWindow().getDecorView(), DatePicker.class);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		Host.find(picker.getWindow().getDecorView(), Button.class).performClick();
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}
}
