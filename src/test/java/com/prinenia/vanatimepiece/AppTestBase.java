package com.prinenia.vanatimepiece;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * What the tests share: the app started as the launcher starts it, and the parts of the system
 * that a person or the phone plays (a long press, a menu choice, a result handed back).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The day names in the order of VanaTime.getDay. */
	protected static final int[] DAY_NAMES = { R.string.vana_firesday, R.string.vana_earthsday,
			R.string.vana_watersday, R.string.vana_windsday, R.string.vana_iceday,
			R.string.vana_lightningday, R.string.vana_lightsday, R.string.vana_darksday };

	/** The phase names in the order of VanaTime.getMoonPhase. */
	protected static final int[] PHASE_NAMES = { R.string.phase_full_moon, R.string.phase_waning_gibbous,
			R.string.phase_waning_gibbous2, R.string.phase_last_quarter, R.string.phase_waning_crescent,
			R.string.phase_waning_crescent2, R.string.phase_new_moon, R.string.phase_waxing_crescent,
			R.string.phase_waxing_crescent2, R.string.phase_first_quarter, R.string.phase_waxing_gibbous,
			R.string.phase_waxing_gibbous2 };

	protected Application app;

	/**
	 * Robolectric keeps a class's static fields from one test to the next; each test starts as a
	 * new process would, with the basis unshifted and the alarm cache off.
	 */
	@Before
	public void freshProcess() {
		app = RuntimeEnvironment.getApplication();
		VanaTime.updateBasisDate(app);
		ReflectionHelpers.setStaticField(VanaAlarm.class, "mCached", false);
	}

	/** Launches the main screen, accepts the agreement through its dialog and lets it tick. */
	protected MainActivity startMain() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		idle(100);
		return main;
	}

	/** Opens a tab by its tag and returns the activity that it shows. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openTab(MainActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle(100);
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	protected static String text(android.view.View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(10);
	}

	/** Long-presses the row shown at the list's child index and returns the context menu. */
	protected static AlertDialog longPress(ListView list, int child) {
		assertTrue(list.showContextMenuForChild(list.getChildAt(child)));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the item with the given title from a context menu. */
	protected void choose(AlertDialog menu, int title) {
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				idle(10);
				return;
			}
		}
		throw new AssertionError("no menu item " + app.getString(title));
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Hands a finished activity's result to the tab that asked for it, the way the system hands
	 * it to the tab host with the tab's id.
	 */
	protected static void deliverResult(MainActivity main, String tag, int requestCode, Activity finished) {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, tag),
				ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
				ClassParameter.from(android.app.ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
		idle(10);
	}

	protected static ShadowAlarmManager alarms(android.content.Context context) {
		return shadowOf((AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE));
	}
}
