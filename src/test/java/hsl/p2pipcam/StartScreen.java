package hsl.p2pipcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import devicelayer.P2PLayer;

/**
 * The start example: Robolectric is the host. It puts one stand-in device of each type on the
 * stand-in device layer, adds them to DeviceManager, starts the screen named by -Dscreen with the
 * extras the screens read, prints the texts it shows and writes its window to target/NAME.png.
 * mvn -q test -Dtest=StartScreen -Dscreen=SwitchActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	private static final String[] NAMES = { "Camera", "Recorder", "Plug", "Smart camera", "Doorbell" };

	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "SwitchActivity");
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		P2PLayer.reset();
		DeviceManager manager = DeviceManager.getDeviceManager(context);
		for (int type = 0; type < NAMES.length; type++)
		{
			P2PLayer.putDevice("DEV-" + type, NAMES[type], type, "00:11:22:33:44:0" + type);
			DeviceModel model = new DeviceModel();
			model.setDevID("DEV-" + type);
			model.setDevName(NAMES[type]);
			model.setDeviceType(type);
			manager.addDevice(model);
		}
		int type = screen.contains("Doorbell") ? 4 : screen.contains("Switch") ? 2 : screen.contains("Wvr") ? 1 : 0;
		Class<? extends Activity> cls = Class.forName("hsl.p2pipcam.activity." + screen).asSubclass(Activity.class);
		Intent intent = new Intent(context, cls);
		intent.putExtra("did", "DEV-" + type).putExtra("time", "2026-12-16 08:05:30").putExtra("message", "motion");
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/" + screen + ".png");
		P2PLayer.reset();
	}

	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
