/*
 * Plays the live stream of the device whose id arrives in the "did" extra. onCreate builds a
 * MyRender on the GL surface, listens to it, hands it to the device and starts stream 1; onDestroy
 * stops that stream. When the render first learns the frame size, initComplete posts message 0 to
 * freshHandler, which hides the loading overlay.
 */
package hsl.p2pipcam.activity;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender.RenderListener;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

/**
 * Live view of the camera named by the "did" extra: the stream runs while the screen is open.
 */
public class DevicePlayActivity1 extends BaseActivity implements RenderListener
{
	private Device device;
	private LinearLayout progressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_play_screen);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.play_glsurfaceview);
		MyRender myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);

		// getDevice returns null for an unknown id, so the extra must name a device already added
		// to DeviceManager.
		device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		setTitleText(device.getDeviceModel().getDevName());
		// DeviceManager drops frames for a device without a render, so the render is set before
		// the stream starts.
		device.setRender(myRender);
		device.startPlayStream(1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		device.stopPlayStream();
	}

	// message 0 hides the loading overlay once the first frame arrived
	private Handler freshHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			progressLayout.setVisibility(View.GONE);
		}
	};

	@Override
	public void initComplete(int modelIndex, int width, int height)
	{
		// The handler belongs to the main thread, so the overlay is changed there whatever thread
		// delivers the frame size.
		freshHandler.sendEmptyMessage(0);
	}

	@Override
	public void takePicture(byte[] dataBuffer, int width, int height)
	{
	}
}
