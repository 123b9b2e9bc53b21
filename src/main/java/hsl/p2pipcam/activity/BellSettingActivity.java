/*
 * Lets the user pick one of three bundled alarm sounds, plays the chosen one as a preview and
 * saves its raw resource id under "alarm_bell" in the "AlarmBellSet" preferences. The array index
 * ties each sound to its row and check icon: 0 to the first item, 1 to the second and 2 to the
 * third. On start, the stored id decides which row shows the check, and the first sound is the
 * default.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import lorsavo.p2pipcam.R;

public class BellSettingActivity extends BaseActivity implements
		OnClickListener {

	private FrameLayout oneItem, twoItem, threeItem;
	private ImageView oneImage, twoImage, threeImage;

	/**
	 * Position i is the sound for row i, used both to restore the check and to save on click.
	 */
	private Integer[] soundArr = { R.raw.sms_received3, R.raw.photoshutter,
			R.raw.alarm };
	private MediaPlayer mediaPlayer;

	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;

	private int resID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bell_setting_screen);
		// MODE_MULTI_PROCESS makes these preferences reload from disk across processes, so readers
		// in other processes see the saved choice.
		sPre = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		edit = sPre.edit();
		// With nothing saved, the first sound is assumed, so the first row is checked.
		resID = sPre.getInt("alarm_bell", R.raw.sms_received3);

		initViews();
	}

	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_alerm_voice));
		setBackText(getResources().getString(R.string.back));
		hideFunction();

		oneItem = (FrameLayout) findViewById(R.id.one_item);
		twoItem = (FrameLayout) findViewById(R.id.tow_item);
		threeItem = (FrameLayout) findViewById(R.id.three_item);

		oneItem.setOnClickListener(this);
		twoItem.setOnClickListener(this);
		threeItem.setOnClickListener(this);

		oneImage = (ImageView) findViewById(R.id.one_image);
		twoImage = (ImageView) findViewById(R.id.tow_image);
		threeImage = (ImageView) findViewById(R.id.three_image);

		// Only the row whose sound equals the stored id gets the check; if the id matches none, no
		// row is checked.
		for (int i = 0; i < soundArr.length; i++) {
			int resid = soundArr[i];
			if (resid == resID) {
				if (i == 0) {
					oneImage.setImageResource(R.drawable.select_ok);
				} else if (i == 1) {
					twoImage.setImageResource(R.drawable.select_ok);
				} else if (i == 2) {
					threeImage.setImageResource(R.drawable.select_ok);
				}
			}
		}
	}

	private void palySound(int resid) {
		try {
			// Each preview creates a new player, which releases itself once playback completes.
			mediaPlayer = MediaPlayer.create(BellSettingActivity.this, resid);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(MediaPlayer::release);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one_item:
			// Each branch clears the other two checks, shows its own, previews and saves, so one
			// row at a time is marked.
			oneImage.setImageResource(R.drawable.select_ok);
			twoImage.setImageBitmap(null);
			threeImage.setImageBitmap(null);
			palySound(soundArr[0]);
			edit.putInt("alarm_bell", soundArr[0]);
			// commit() writes synchronously, so the choice is stored before the click handler
			// returns.
			edit.commit();

			break;

		case R.id.tow_item:
			oneImage.setImageBitmap(null);
			twoImage.setImageResource(R.drawable.select_ok);
			threeImage.setImageBitmap(null);
			palySound(soundArr[1]);
			edit.putInt("alarm_bell", soundArr[1]);
			edit.commit();
			break;

		case R.id.three_item:
			oneImage.setImageBitmap(null);
			twoImage.setImageBitmap(null);
			threeImage.setImageResource(R.drawable.select_ok);
			palySound(soundArr[2]);
			edit.putInt("alarm_bell", soundArr[2]);
			edit.commit();
			break;

		default:
			break;
		}
	}

}
