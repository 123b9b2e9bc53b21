/*
 * Tests the Wi-Fi setup screen, which sends the phone's network credentials and lists the devices
 * that join. start fakes a phone connected to Home with two scan results, and Home's capabilities
 * decide the auth mode. sendCredentials adds one device waiting for setup and one already joined,
 * then presses send. P2PLayer.smartConnection lets a waiting device join only when SSID and
 * password both match. A right password thus yields a one-entry pick dialog, and a wrong one a
 * failure toast.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import hsl.p2pipcam.AppHost;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import lorsavo.p2pipcam.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import devicelayer.P2PLayer;

public class SmartConnectionActivityTest extends AppHost
{
	/**
	 * Only the Home scan result carries the capabilities under test. The Other entry with WEP
	 * forces the screen to use the connected network's entry.
	 */
	private SmartConnectionActivity start(String capabilities)
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Other", "aa", "[WEP]", -50, 2412),
				ShadowScanResult.newInstance("Home", "bb", capabilities, -40, 2437)));
		return Robolectric.buildActivity(SmartConnectionActivity.class).setup().get();
	}

	private SmartConnectionActivity sendCredentials(String password)
	{
		P2PLayer.setNetwork("Home", "secret");
		// NEW-1 waits for setup and joins only on matching credentials. OLD-1 is joined from the
		// start, and the one-entry dialog shows it is left out.
		P2PLayer.putDevice("NEW-1", "New camera", 0, "MAC-1").waitForSetup();
		P2PLayer.putDevice("OLD-1", "Old camera", 0, "MAC-2");
		SmartConnectionActivity activity = start("[WPA2-PSK-CCMP][ESS]");
		assertEquals("Home", ((EditText) activity.findViewById(R.id.onekey_wifi_name)).getText().toString());
		((EditText) activity.findViewById(R.id.onekey_pwd)).setText(password);
		// header_function sends the credentials typed into the two fields.
		activity.findViewById(R.id.header_function).performClick();
		return activity;
	}

	@Test
	public void listsTheDeviceThatJoinedAndReturnsThePickedOne()
	{
		SmartConnectionActivity activity = sendCredentials("secret");
		// After 10 s of looper time, the pick dialog lists NEW-1 alone. Choosing it returns
		// RESULT_OK with the DeviceModel under model.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(dialog).getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		DeviceModel model = (DeviceModel) shadowOf(activity).getResultIntent().getSerializableExtra("model");
		assertEquals("NEW-1", model.getDevID());
		assertEquals("New camera", model.getDevName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withAWrongPasswordTheThirdEmptySearchFails()
	{
		sendCredentials("wrong");
		// There is no toast at 81 s and the failure toast is up by 83 s. The dialog is no longer
		// showing by then.
		ShadowLooper.idleMainLooper(81, TimeUnit.SECONDS);
		assertNull(ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("connection fail!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backReturnsOkAndStopsTheSearch()
	{
		SmartConnectionActivity activity = start("[ESS]");
		activity.findViewById(R.id.header_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// After back, a device joins and DeviceManager runs a fresh search, yet listData stays
		// empty. The closed screen therefore no longer takes search results.
		P2PLayer.putDevice("NEW-1", "New camera", 0, "MAC-1").waitForSetup();
		P2PLayer.smartConnection("Home", "secret");
		DeviceManager.getDeviceManager(app).searchDevice();
		assertEquals(0, ((List<?>) ReflectionHelpers.getField(activity, "listData")).size());
	}

	@Test
	public void authModeFollowsTheScanCapabilities()
	{
		String[] capabilities = { "[WEP]", "[WPA-PSK-CCMP][WPA2-PSK-CCMP]", "[WPA2-PSK-CCMP]", "[WPA-PSK-TKIP]",
				"[WPA-EAP-CCMP][WPA2-EAP-CCMP]", "[WPA2-EAP-CCMP]", "[WPA-EAP-TKIP]", "[ESS]" };
		// The expected mAuthMode for each capability string. Mixed WPA and WPA2 differ from WPA2
		// alone, PSK differs from EAP, and TKIP differs from CCMP. WEP and an open network both
		// give 0. The capability string is the failure message, so a mismatch names its case.
		byte[] modes = { 0, 9, 7, 4, 8, 6, 3, 0 };
		for (int i = 0; i < modes.length; i++)
		{
			assertEquals(capabilities[i], modes[i], (byte) ReflectionHelpers.getField(start(capabilities[i]), "mAuthMode"));
		}
	}

	@Test
	public void searchRecordsWithoutSmartConnectOrIdOrWithAListedMacAreDropped()
	{
		SmartConnectionActivity activity = start("[ESS]");
		// One search record as JSON; each call fills in Mac, DeviceID and SmartConnect.
		String record = "{\"Mac\":\"%s\",\"DeviceName\":\"Cam\",\"DeviceID\":\"%s\",\"IP\":\"127.0.0.1\",\"Port\":1,\"DeviceType\":0,\"SmartConnect\":%d}";
		// Only ID-1 is kept. ID-2 has SmartConnect 0, the third record has an empty DeviceID, ID-4
		// repeats the already listed Mac M1, and M5 lacks SmartConnect along with most fields.
		activity.CallBack_SearchDevice(String.format(record, "M1", "ID-1", 1));
		activity.CallBack_SearchDevice(String.format(record, "M2", "ID-2", 0));
		activity.CallBack_SearchDevice(String.format(record, "M3", "", 1));
		activity.CallBack_SearchDevice(String.format(record, "M1", "ID-4", 1));
		activity.CallBack_SearchDevice("{\"Mac\":\"M5\",\"DeviceID\":\"ID-5\"}");
		List<?> found = (List<?>) ReflectionHelpers.getField(activity, "listData");
		assertEquals(1, found.size());
		assertEquals("ID-1", ((DeviceModel) found.get(0)).getDevID());
	}
}
