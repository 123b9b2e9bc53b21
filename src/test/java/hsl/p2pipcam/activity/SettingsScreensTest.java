/*
 * Checks the small settings and information screens: version, the help page chosen by locale,
 * doorbell language, the device type picker and the alarm sound. Each screen is started through
 * start from a plain intent with the needed extras. Results are read from view text, from the
 * resource behind an ImageView's drawable via imageRes, from the activity's result, or from
 * SharedPreferences and a private field.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.AppHost;

import lorsavo.p2pipcam.R;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SettingsScreensTest extends AppHost
{
	/**
	 * Points the given intent at cls, runs setup and returns the created activity.
	 */
	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
	}

	/**
	 * Returns 0 when the ImageView shows no drawable or an empty bitmap, and otherwise the
	 * resource id the drawable was created from. A ticked row therefore reads R.drawable.select_ok
	 * and an unticked one reads 0.
	 */
	private static int imageRes(Activity activity, int id)
	{
		Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
		boolean empty = drawable == null || ((BitmapDrawable) drawable).getBitmap() == null;
		return empty ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void versionScreenShowsTitleAndVersion()
	{
		SoftVersionActivity activity = start(SoftVersionActivity.class, new Intent());
		assertEquals("Version", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version_code)).getText().toString());
		activity.findViewById(R.id.header_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpScreenLoadsThePageOfTheLocale() throws Exception
	{
		// The default locale is process-wide, so the finally block restores it for the tests that
		// follow.
		Locale saved = Locale.getDefault();
		try
		{
			// Traditional Chinese in Taiwan loads help_zh.html, while German falls back to
			// help_en.html. trim ignores whitespace around the loaded URL.
			Locale.setDefault(Locale.TAIWAN);
			WebView zh = start(SoftHelpActivity.class, new Intent()).findViewById(R.id.aboutid);
			assertEquals("file:///android_asset/help_zh.html", shadowOf(zh).getLastLoadedUrl().trim());
			Locale.setDefault(Locale.GERMANY);
			WebView en = start(SoftHelpActivity.class, new Intent()).findViewById(R.id.aboutid);
			assertEquals("file:///android_asset/help_en.html", shadowOf(en).getLastLoadedUrl().trim());
		} finally
		{
			Locale.setDefault(saved);
		}
		// Both pages must exist in the app's assets and be non-empty.
		assertTrue(app.getAssets().open("help_zh.html").available() > 0);
		assertTrue(app.getAssets().open("help_en.html").available() > 0);
	}

	@Test
	public void doorbellLanguageTicksOneRowAndAnUnknownDoorbellClosesTheScreen()
	{
		addDevice("BELL-1", "Door", 4);
		Activity activity = start(DoorbellLanguageSettingActivity.class, new Intent().putExtra("did", "BELL-1"));
		assertFalse(activity.isFinishing());
		// Ticks are exclusive: choosing one language clears the other row's image.
		activity.findViewById(R.id.en_view).performClick();
		assertEquals(R.drawable.select_ok, imageRes(activity, R.id.en_item));
		assertEquals(0, imageRes(activity, R.id.ch_item));
		activity.findViewById(R.id.ch_view).performClick();
		assertEquals(R.drawable.select_ok, imageRes(activity, R.id.ch_item));
		assertEquals(0, imageRes(activity, R.id.en_item));

		assertTrue(start(DoorbellLanguageSettingActivity.class, new Intent().putExtra("did", "NONE")).isFinishing());
	}

	@Test
	public void deviceTypeListTicksTheGivenRowAndReturnsTheTappedOne()
	{
		Activity activity = start(DeviceTypeSelectActivity.class, new Intent().putExtra("select_pos", 3));
		ListView list = activity.findViewById(R.id.list_device_type);
		// ListView creates no child rows until populateItems lays them out.
		shadowOf(list).populateItems();
		String[] labels = { "Camera", "Video recorder", "Smart plug", "Smart camera", "Video doorbell" };
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++)
		{
			View row = list.getChildAt(i);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.type_name)).getText().toString());
			// Only row 3, the select_pos passed in, shows its tick image.
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.image).getVisibility());
		}
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The tapped position comes back under the extra key postion, spelled as the screen spells
		// it.
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("postion", -1));
	}

	@Test
	public void bellSettingTicksTheSavedSoundAndSavesAndPlaysTheTappedOne()
	{
		// Stores photoshutter as the saved sound before the screen opens. The screen shows that
		// choice as the tow_image row ticked.
		app.getSharedPreferences("AlarmBellSet", Context.MODE_PRIVATE).edit().putInt("alarm_bell", R.raw.photoshutter).commit();
		BellSettingActivity activity = start(BellSettingActivity.class, new Intent());
		assertEquals(R.drawable.select_ok, imageRes(activity, R.id.tow_image));
		assertEquals(0, imageRes(activity, R.id.one_image));

		activity.findViewById(R.id.three_item).performClick();
		assertEquals(R.drawable.select_ok, imageRes(activity, R.id.three_image));
		assertEquals(0, imageRes(activity, R.id.tow_image));
		// The tapped third row's sound plays through the screen's mediaPlayer, and R.raw.alarm is
		// saved under alarm_bell.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());
		assertEquals(R.raw.alarm, app.getSharedPreferences("AlarmBellSet", Context.MODE_PRIVATE).getInt("alarm_bell", 0));
	}
}
