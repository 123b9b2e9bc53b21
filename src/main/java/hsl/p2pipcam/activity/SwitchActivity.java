/*
 * Shows and toggles the on/off state of one device's switch. onCreate looks the device up in
 * DeviceManager, registers this screen as the switch listener and asks for the current status.
 * callbackSwitchStatus parses the reported JSON "status" and hands it to frushHandler, which
 * updates the text and image. A click flips the stored state, updates the views and sends the new
 * state to the device; onDestroy removes the listener.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SwitchListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchActivity extends BaseActivity implements View.OnClickListener,SwitchListener
{
	private TextView statusItem;
	private ImageView controllerItem;
	/**
	 * Last known switch state, 1 on and 0 off; it starts at 0, so a click before the first report
	 * turns the switch on.
	 */
	private int status;
	private Device device;
	private DeviceManager deviceManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_controller_screen);
		initView();
		// The device is found by the "did" extra and asked for its status; the reply arrives in
		// callbackSwitchStatus.
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setSwitchListener(this);
		device = deviceManager.getDevice(did);
		device.getSwitchStatus();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the listener set in onCreate, so reports stop reaching the closed screen.
		deviceManager.removeListener(this);
	}

	private void initView()
	{
		initHeaderView();
        setTitleText(getResources().getString(R.string.switch_title_lable));
        setBackText(getResources().getString(R.string.back));
        hideFunction();
        statusItem = (TextView) findViewById(R.id.switch_status_item);
        controllerItem = (ImageView) findViewById(R.id.switch_controller_item);
        controllerItem.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) 
	{
		// Updates the views before the device answers, then sends the new state as {"status":n};
		// for example, status 1 sends {"status":0}.
		if(status == 1)
		{
			status = 0;
			statusItem.setText(getResources().getString(R.string.switch_status_close_lable));
			controllerItem.setImageResource(R.drawable.switch_off);
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("status", status);
				device.setSwitchOnOff(obj.toString());
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			status = 1;
			statusItem.setText(getResources().getString(R.string.switch_status_open_lable));
			controllerItem.setImageResource(R.drawable.switch_on);
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("status", status);
				device.setSwitchOnOff(obj.toString());
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void callbackSwitchStatus(long userid, String plugJson) 
	{
		// Reports for other devices are ignored by comparing userid.
		if(userid == device.getUserid())
		{
			try 
			{
				JSONObject obj = new JSONObject(plugJson);
				status = obj.getInt("status");
				// status is set here directly, but the view update travels in arg1 so the handler
				// can apply it on the UI thread.
				Message msg = frushHandler.obtainMessage(0, status, 0);
				frushHandler.sendMessage(msg);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	// arg1 carries the switch status: 1 on, 0 off
	private Handler frushHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);
			// Values other than 0 or 1 leave the views unchanged.
			if(msg.arg1 == 1)
			{
				statusItem.setText(getResources().getString(R.string.switch_status_open_lable));
				controllerItem.setImageResource(R.drawable.switch_on);
			}
			else if(msg.arg1 == 0)
			{
				statusItem.setText(getResources().getString(R.string.switch_status_close_lable));
				controllerItem.setImageResource(R.drawable.switch_off);
			}
			
		};
	};
	
}
