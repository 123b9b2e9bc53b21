/*
 * Checks the smart plug screen. It shows the plug's reported state as text and as a switch image.
 * A tap flips the plug and the text at once, and status replies apply only to the plug the screen
 * was opened for. device(...) is the app's model of a plug and StubDevice the plug on the network;
 * idling the main looper delivers queued replies.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import hsl.p2pipcam.AppHost;

import lorsavo.p2pipcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import devicelayer.StubDevice;

public class SwitchActivityTest extends AppHost
{
	@Test
	public void showsThePlugStateAndATapSwitchesThePlug()
	{
		StubDevice plug = addDevice("PLUG-1", "Plug", 2);
		// The plug is switched on before the screen opens, so the status the screen shows after
		// the first idle is On with the switch_on image.
		device("PLUG-1").setSwitchOnOff("{\"status\":1}");
		SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class,
				new Intent(app, SwitchActivity.class).putExtra("did", "PLUG-1")).setup().get();
		ShadowLooper.idleMainLooper();
		TextView status = activity.findViewById(R.id.switch_status_item);
		assertEquals("On", status.getText().toString());
		assertEquals(R.drawable.switch_on, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.switch_controller_item)).getDrawable()).getCreatedFromResId());

		// A tap shows Off at once and sets the plug to 0. A later status reply of 0 keeps Off, and
		// a second tap sets the plug back to 1.
		activity.findViewById(R.id.switch_controller_item).performClick();
		assertEquals("Off", status.getText().toString());
		assertEquals(0, plug.getSwitchStatus());
		device("PLUG-1").getSwitchStatus();
		ShadowLooper.idleMainLooper();
		assertEquals("Off", status.getText().toString());

		activity.findViewById(R.id.switch_controller_item).performClick();
		assertEquals(1, plug.getSwitchStatus());
	}

	@Test
	public void aReplyForAnotherDeviceChangesNothing()
	{
		addDevice("PLUG-1", "Plug", 2);
		StubDevice other = addDevice("PLUG-2", "Other plug", 2);
		SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class,
				new Intent(app, SwitchActivity.class).putExtra("did", "PLUG-1")).setup().get();
		ShadowLooper.idleMainLooper();
		// PLUG-2 now reports status 1, yet PLUG-1's screen keeps Off because the reply belongs to
		// the other device's session.
		device("PLUG-2").setSwitchOnOff("{\"status\":1}");
		device("PLUG-2").getSwitchStatus();
		ShadowLooper.idleMainLooper();
		assertEquals(1, other.getSwitchStatus());
		assertEquals("Off", ((TextView) activity.findViewById(R.id.switch_status_item)).getText().toString());
	}
}
