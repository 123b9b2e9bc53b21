/*
 * Sends the phone's Wi-Fi name, password and security mode to cameras through the IoTManagerNative
 * smart connection, then searches the LAN for cameras that joined. onCreate binds the views,
 * starts device search in DeviceManager with this activity, and reads the current SSID and its
 * auth mode from the scan list. The header function button starts the connection, and a chain of
 * handler messages 2 then 1 runs and retries the search. Each reported device arrives as JSON in
 * CallBack_SearchDevice and is added to listData once per MAC. The list is offered in a dialog,
 * and the chosen camera goes back to the caller under the extra "model".
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mediatek.android.IoTManager.IoTManagerNative;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartConnectionActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Native smart connection manager, initialised at the end of initNetWorkParam, started in
	 * function() and stopped in onDestroy.
	 */
	private IoTManagerNative IoTManager;
	
	private SearchCameraAdapter searchCameraAdapter;
	private EditText wifi_name,wifi_pwd;
	private WifiManager mWifiManager;
	private String mConnectedSsid;
	/**
	 * Auth mode sent with the credentials; it stays 0, the open code, when Wi-Fi is off or no scan
	 * entry matches the SSID.
	 */
	private byte mAuthMode;
	private CheckBox password_check;
	/**
	 * Auth mode codes 0 to 9 for the byte StartSmartConnection takes; initNetWorkParam picks only
	 * some of them.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	/**
	 * Keyed by MAC, so a camera reported by several searches is listed once; nothing here clears
	 * it while the screen lives.
	 */
	private Map<String,String> macMap = new HashMap<String,String>();
	private DeviceManager deviceManager;
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	/**
	 * Number of searches run since the last shown result or failure; three empty rounds end the
	 * attempt.
	 */
	private int count = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartconnection_screen);
		initViews();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(SmartConnectionActivity.this);
		IoTManager = new IoTManagerNative();
		initNetWorkParam();
	}
	
	private void initNetWorkParam()
	{
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(mWifiManager.isWifiEnabled())
		{
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			mConnectedSsid = wifiInfo.getSSID();
			int iLen = mConnectedSsid.length();
			
			// An empty SSID returns early, which also skips InitSmartConnection.
			if (iLen == 0)
				return;
			// Strips the quotes Android puts round UTF-8 SSIDs, so "\"Home\"" becomes "Home" and
			// can match ScanResult.SSID below.
			if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
				mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
			
			wifi_name.setText(mConnectedSsid);
			
			List<ScanResult> scanResultList = mWifiManager.getScanResults();
			int len = scanResultList.size();
			ScanResult AccessPoint;
			boolean WpaPsk;
			boolean Wpa2Psk;
			boolean Wpa;
			boolean Wpa2;
			// Only entries with the connected SSID count. The first one with a recognised mode
			// breaks the loop, while one with no WEP or WPA marker sets open and lets later
			// entries override it.
			for (int i = 0; i < len; i++)
			{
				AccessPoint = scanResultList.get(i);
				if (!AccessPoint.SSID.equals(mConnectedSsid))
					continue;
				WpaPsk = (AccessPoint.capabilities.contains("WPA-PSK") == true);
				Wpa2Psk = (AccessPoint.capabilities.contains("WPA2-PSK") == true);
				Wpa = (AccessPoint.capabilities.contains("WPA-EAP") == true);
				Wpa2 = (AccessPoint.capabilities.contains("WPA2-EAP") == true);
				// WEP is checked first and sent as the open code. Example:
				// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" has no WEP and sets both PSK flags, so the mode
				// is 9.
				if (AccessPoint.capabilities.contains("WEP"))
				{
					mAuthMode = AuthModeOpen;
					break;
				}
				else if (WpaPsk && Wpa2Psk)
				{
					mAuthMode = AuthModeWPA1PSKWPA2PSK;
					break;
				}
				else if (Wpa2Psk)
				{
					mAuthMode = AuthModeWPA2PSK;
					break;
				}
				else if (WpaPsk)
				{
					mAuthMode = AuthModeWPAPSK;
					break;
				}
				else if (Wpa && Wpa2)
				{
					mAuthMode = AuthModeWPA1WPA2;
					break;
				}
				else if (Wpa2)
				{
					mAuthMode = AuthModeWPA2;
					break;
				}
				else if (Wpa)
				{
					mAuthMode = AuthModeWPA;
					break;
				}
				mAuthMode = AuthModeOpen;
			}
		}
		IoTManager.InitSmartConnection();
	}

	private void initViews()
	{
		initHeaderView();
		setTitleText(getResources().getString(R.string.smartconnection_title));
		setBackText(getResources().getString(R.string.back));
		
		searchCameraAdapter = new SearchCameraAdapter(SmartConnectionActivity.this,listData);
		wifi_name = (EditText) findViewById(R.id.onekey_wifi_name);
		wifi_pwd = (EditText) findViewById(R.id.onekey_pwd);
		password_check = (CheckBox) findViewById(R.id.password_enable);
		password_check.setOnCheckedChangeListener(this);
	}

	@Override
	protected void back() 
	{
		Intent intt = new Intent();
		// Back still reports RESULT_OK, but with no "model" extra.
		setResult(Activity.RESULT_OK,intt);
		deviceManager.unInitSearchDevice();
		finish();
	}

	@Override
	protected void function() 
	{
		// Reads the fields as typed, so the user may edit the SSID that initNetWorkParam filled
		// in.
		String SSID = wifi_name.getText().toString();
		String Password = wifi_pwd.getText().toString();
		// The all-ones broadcast MAC as target, not tied to one camera.
		String Target = "FF:FF:FF:FF:FF:FF";
		 
		IoTManager.StartSmartConnection(SSID, Password, Target, mAuthMode);
		// The first search runs after 4 s; the handler then checks results 6 s after each search.
		refreshViewHandler.sendEmptyMessageDelayed(2, 4000);
		showProgressDialog1(getResources().getString(R.string.onekey_toast_lable));
	}
	

	// 0: refresh the list, 1: show the search result, 2: run a device search
	private Handler refreshViewHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(msg.what==0)
			{
				searchCameraAdapter.notifyDataSetChanged();
			}
			else if(msg.what==1)
			{
				showSearchCameraResult();
			}
			else if(msg.what==2)
			{
				System.out.println("search count="+count);
				deviceManager.searchDevice();
				// Each search schedules its own result check, and count is raised afterwards, so
				// the first search makes it 1.
				refreshViewHandler.sendEmptyMessageDelayed(1, 6000);
				count++;
			}
		}
	};
	
	private void showSearchCameraResult()
	{
		if(listData.size()>0)
		{
			hideProgressDialog();
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getResources().getString(R.string.add_search_result));
			dialog.setCancelable(false);
			dialog.setAdapter(searchCameraAdapter, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int which) 
				{
					// setCancelable(false) above means picking a row is the way to close the
					// dialog; the pick returns the camera and ends the search.
					DeviceModel model = (DeviceModel) searchCameraAdapter.getItem(which);
					if(model!=null)
					{
						Intent intt = new Intent();
						intt.putExtra("model", model);
						setResult(Activity.RESULT_OK,intt);
						deviceManager.unInitSearchDevice();
						finish();
					}
				}
			});
			dialog.show();
			count = 0;
		}
		else
		{
			// With no result, it retries after 30 s until three searches have run: searches at 4
			// s, 40 s and 76 s, then the check at 82 s shows the failure toast.
			if(count < 3){
				refreshViewHandler.sendEmptyMessageDelayed(2, 30000);
			}
			else
			{
				hideProgressDialog();
				showToast("connection fail!");
				count = 0;
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		IoTManager.StopSmartConnection();
		// Searches and results still queued would run on the closed screen.
		refreshViewHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) 
	{
		switch(v.getId())
		{
			case R.id.password_enable:
				// Checked shows the password as plain text; unchecked masks it.
				if(isChecked)
				{
					wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				break;
		}
	}

	
	/**
	 * Parses one device report. On a JSON error, fields read so far keep their values and the rest
	 * stay null or 0. The report is dropped unless DeviceID is non-empty, SmartConnect is 1 and
	 * the MAC is new.
	 */
	public void CallBack_SearchDevice(String DeviceInfo) 
	{
		String strMac = null;
	    String strDeviceName = null;
	    String strIP = null;
	    String strDeviceID = null;
	    int port = 0;
	    int type = 0;
	    int smartconnect = 0;
	    try {
	        JSONObject obj = new JSONObject(DeviceInfo);
	    	strMac = obj.getString("Mac");
	    	strDeviceName = obj.getString("DeviceName");
	    	strDeviceID = obj.getString("DeviceID");
	    	strIP = obj.getString("IP");
	    	port = obj.getInt("Port");
	    	type = obj.getInt("DeviceType");
	    	smartconnect = obj.getInt("SmartConnect");
	    } catch (JSONException e) {
	            e.printStackTrace();
	    }
	    System.out.println("DID="+strDeviceID+"    smartconnection==="+smartconnect);
	    if(!macMap.containsKey(strMac) && !TextUtils.isEmpty(strDeviceID) && smartconnect == 1)
	    {
	    	macMap.put(strMac, strDeviceID);
	    	DeviceModel model = new DeviceModel();
	    	model.setDevID(strDeviceID);
	    	model.setDevName(strDeviceName);
	    	model.setDevIP(strIP);
	    	model.setPort(port);
	    	model.setDevMac(strMac);
	    	model.setDeviceType(type);
	    	listData.add(model);
	    	// The adapter refresh goes through the handler, so it runs on the thread that created
	    	// it, the UI thread.
	    	refreshViewHandler.sendEmptyMessage(0);
		}
	}
}
