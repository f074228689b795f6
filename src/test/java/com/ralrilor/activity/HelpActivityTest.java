/*
 * Walks the help screens by tapping views and taking each started screen with Host.next, then
 * checks the texts shown against the string resources. One test pairs each problem entry with its
 * title and solution, and each of three topics with its four per-maker guides. The other two fake
 * the phone's maker through ShadowBuild and check which settings screen or which permission list
 * the app chooses. lastAsked reads an intent the app started without opening it, so the settings
 * pages of other apps are only inspected.
 */
package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

/** Help (reached from About): the problems and the guides per phone maker, and the permission settings per maker. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private static Intent lastAsked() {
		// The intent is taken out of the shadow's record of started activities, so each started
		// intent is read once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Clicks a view and returns the screen that click started, so the caller can read that
	 * screen's views.
	 */
	private static Activity open(Activity from, int view) {
		from.findViewById(view).performClick();
		return Host.next();
	}

	private static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	@Test
	public void eachProblemHasItsSolutionAndEachMakerItsGuide() {
		Activity help = Host.launch(HelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class));
		// The three arrays run in step: the entry at index i opens a screen whose title and
		// solution must match the strings at index i. There is no problem7 entry, so an index is
		// not a problem number.
		int[] problems = { R.id.help_problem1, R.id.help_problem2, R.id.help_problem3, R.id.help_problem4,
				R.id.help_problem5, R.id.help_problem6, R.id.help_problem8 };
		int[] titles = { R.string.problem1, R.string.problem2, R.string.problem3, R.string.problem4, R.string.problem5,
				R.string.problem6, R.string.problem8 };
		int[] solutions = { R.string.problem1_solution, R.string.problem2_solution, R.string.problem3_solution,
				R.string.problem4_solution, R.string.problem5_solution, R.string.problem6_solution, R.string.problem8_solution };
		for (int i = 0; i < problems.length; i++) {
			Activity solution = open(help, problems[i]);
			assertEquals(help.getString(titles[i]), text(solution, R.id.help_title1));
			assertEquals(help.getString(solutions[i]), text(solution, R.id.help_solution));
			// Only the sixth problem's screen shows the download view, and every other solution
			// keeps it hidden.
			assertEquals(problems[i] == R.id.help_problem6, solution.findViewById(R.id.download).getVisibility() == View.VISIBLE);
		}

		List<Integer> brands = Arrays.asList(R.string.floatwindow_huawei, R.string.floatwindow_xiaomi, R.string.floatwindow_meizu,
				R.string.floatwindow_other);
		// Each row is one topic: index 0 is the Help entry that opens the maker list, and indices
		// 1 to 4 are the makers' entries in the same order as brands.
		int[][] makers = { { R.id.help_floatwindow, R.id.huawei_floatwindow, R.id.xiaomi_floatwindow, R.id.meizu_floatwindow, R.id.other_floatwindow },
				{ R.id.help_notify, R.id.huawei_notify, R.id.xiaomi_notify, R.id.meizu_notify, R.id.other_notify },
				{ R.id.help_protection, R.id.huawei_protect, R.id.xiaomi_protect, R.id.meizu_protect, R.id.other_protect } };
		for (int[] topic : makers) {
			Activity list = open(help, topic[0]);
			for (int m = 1; m <= 4; m++) {
				Activity guide = open(list, topic[m]);
				// The brand string comes from brands at m - 1, except for the fourth protection
				// guide, which names a different maker. For example, help_notify with m = 2
				// expects brands.get(1).
				int brand = topic[0] == R.id.help_protection && m == 4 ? R.string.floatwindow_oppo : brands.get(m - 1);
				assertEquals(help.getString(brand), text(guide, R.id.phonebrand));
				// Each guide is a pager of at least two pages.
				assertTrue(((ViewPager) guide.findViewById(R.id.viewpager)).getAdapter().getCount() >= 2);
			}
		}
	}

	@Test
	public void quickSetOfTheProtectionGuideOpensTheAppsSettings() {
		Activity guide = Host.launch(ProtectGuideActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProtectGuideActivity.class).putExtra("id", 2));
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		// Jumps to the last page, where the quick set button must be visible.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		View set = guide.findViewById(R.id.btnSet);
		assertEquals(View.VISIBLE, set.getVisibility());
		set.performClick();
		Intent asked = lastAsked();
		// For the default maker, the button opens the app's own details page in the system
		// settings, addressed by a package: URI.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, asked.getAction());
		assertEquals("package:" + guide.getPackageName(), asked.getDataString());

		// The maker is read when the guide starts, so it is set before a new guide is launched;
		// guide id 3 then sends the button to that maker's own security app instead.
		ShadowBuild.setManufacturer("Meizu");
		guide = Host.launch(ProtectGuideActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProtectGuideActivity.class).putExtra("id", 3));
		guide.findViewById(R.id.btnSet).performClick();
		assertEquals("com.meizu.safe", lastAsked().getComponent().getPackageName());
	}

	@Test
	public void permissionSettingsFollowThePhonesMaker() {
		Activity other = Host.launch(PermissionSetActivity.class, new Intent(RuntimeEnvironment.getApplication(), PermissionSetActivity.class));
		// With no known maker, the list has three groups and a button that leads to the app
		// details settings.
		assertEquals(3, ((ExpandableListView) other.findViewById(R.id.expendlist)).getExpandableListAdapter().getGroupCount());
		// Host.withText finds the view showing that string anywhere in the window.
		Host.withText(other.getWindow().getDecorView(), other.getString(R.string.go_to_settings)).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastAsked().getAction());

		ShadowBuild.setManufacturer("Xiaomi");
		Activity xiaomi = Host.launch(PermissionSetActivity.class, new Intent(RuntimeEnvironment.getApplication(), PermissionSetActivity.class));
		assertEquals(xiaomi.getString(R.string.activity_permission_phone_xiaomi), text(xiaomi, R.id.iphone_name));
		// For this maker, the screen names the phone and lists two groups, one fewer than the
		// default.
		assertEquals(2, ((ExpandableListView) xiaomi.findViewById(R.id.expendlist)).getExpandableListAdapter().getGroupCount());

		ShadowBuild.setManufacturer("vivo");
		// Both the maker and the Android release are set before launch. The texts are gathered
		// from the whole window, so where they sit in the view tree does not matter.
		ShadowBuild.setVersionRelease("6.0.1");
		Activity vivo = Host.launch(PermissionSetActivity.class, new Intent(RuntimeEnvironment.getApplication(), PermissionSetActivity.class));
		List<String> shown = Host.texts(vivo.getWindow().getDecorView());
		assertTrue(shown.contains(vivo.getString(R.string.activity_permission_phone_vivo)));
		assertTrue(shown.contains(vivo.getString(R.string.activity_permission_app_protected_window)));
	}
}
