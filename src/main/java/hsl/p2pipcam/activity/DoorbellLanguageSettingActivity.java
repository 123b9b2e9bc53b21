/*
 * Lets the user tick one of two language rows for a doorbell found by the "did" extra, and closes
 * at once when DeviceManager has no such device. Each tap records the choice in the language
 * field, 0 for ch_view and 1 for en_view, and moves the check image to the tapped row.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

public class DoorbellLanguageSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView ch_item, en_item;
	private FrameLayout ch_view, en_view;
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Starts at 0, the same value a tap on ch_view sets.
	 */
	private int language = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_language_setting_screen);
		initView();

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());

		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device == null) {
			finish();
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_doorbell_language_lable));
		setBackText(getResources().getString(R.string.back));
		ch_view = (FrameLayout) findViewById(R.id.ch_view);
		en_view = (FrameLayout) findViewById(R.id.en_view);
		ch_item = (ImageView) findViewById(R.id.ch_item);
		en_item = (ImageView) findViewById(R.id.en_item);
		ch_view.setOnClickListener(this);
		en_view.setOnClickListener(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void function() {
		super.function();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ch_view) {
			language = 0;
			ch_item.setImageResource(R.drawable.select_ok);
			// Clearing the other row's image keeps the check mark on one row only.
			en_item.setImageBitmap(null);
		} else if (id == R.id.en_view) {
			language = 1;
			en_item.setImageResource(R.drawable.select_ok);
			ch_item.setImageBitmap(null);
		} 
	}
}
