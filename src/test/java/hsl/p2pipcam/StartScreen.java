package hsl.p2pipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start example: Robolectric is the host, with storage mounted and the phone on Wi-Fi "Home".
 * It puts one stand-in device of each type on the stand-in device layer and DeviceManager, starts
 * the screen named by -Dscreen with the extras the screens read, prints the texts it shows and
 * writes its window to target/SCREEN.png.
 * mvn -q test -Dtest=StartScreen -Dscreen=SwitchActivity
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppHost
{
	private static final String[] NAMES = { "Camera", "Recorder", "Plug", "Smart camera", "Doorbell" };

	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "SwitchActivity");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Home");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
		for (int type = 0; type < NAMES.length; type++)
		{
			addDevice("DEV-" + type, NAMES[type], type);
		}
		int type = screen.contains("Doorbell") ? 4 : screen.contains("Switch") ? 2 : screen.contains("Wvr") ? 1 : 0;
		Class<? extends Activity> cls = Class.forName("hsl.p2pipcam.activity." + screen).asSubclass(Activity.class);
		Intent intent = new Intent(app, cls).putExtra("did", "DEV-" + type);
		intent.putExtra("time", "2026-12-16 08:05:30").putExtra("message", "motion");
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
