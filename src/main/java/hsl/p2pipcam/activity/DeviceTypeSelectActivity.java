/*
 * Shows a fixed list of five device types, marks the row whose index came in as the "select_pos"
 * extra, and hands the tapped row's index back to the caller. MyAdapter builds each row from its
 * position alone and reads the select_pos field to decide which row shows the check image.
 * onItemClick returns that index under the key "postion" with RESULT_OK, then finishes.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import lorsavo.p2pipcam.R;

public class DeviceTypeSelectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView list_device_type;
	/**
	 * Index of the row shown as already chosen; getIntExtra leaves it at 0, the first row, when
	 * the extra is missing.
	 */
	private int select_pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_select_type_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.device_select_str));
		setBackText(getResources().getString(R.string.back));
		hideFunction();

		list_device_type = (ListView) findViewById(R.id.list_device_type);
		list_device_type.setAdapter(new MyAdapter());
		list_device_type.setOnItemClickListener(this);

		// select_pos is read after setAdapter, which still takes effect because rows are built in
		// the layout pass that runs after onCreate returns.
		if (getIntent() != null) {
			select_pos = getIntent().getIntExtra("select_pos", 0);
		}
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void onBackClick(View v) {
		finish();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is fixed at five and must match the position branches in getView; any
			// extra position would get no fresh icon or text there.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(
						DeviceTypeSelectActivity.this).inflate(
						R.layout.device_type_item, null);
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.type_icon);
			TextView textView = (TextView) convertView
					.findViewById(R.id.type_name);
			// Both branches are needed because a recycled row keeps the visibility set for its
			// previous position.
			if (select_pos == pos) {
				convertView.findViewById(R.id.image).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.image).setVisibility(View.GONE);
			}
			if (pos == 0) {
				imageView.setImageResource(R.drawable.index_icon_ipc);
				textView.setText(R.string.type_camera_str);
			} else if (pos == 1) {
				imageView.setImageResource(R.drawable.index_icon_wvr);
				textView.setText(R.string.type_wvr_str);
			} else if (pos == 2) {
				imageView.setImageResource(R.drawable.index_icon_switch);
				textView.setText(R.string.type_switch_str);
			} else if (pos == 3) {
				imageView.setImageResource(R.drawable.index_smart_icon_ipc);
				textView.setText(R.string.type_smart_camera_str);
			} else if (pos == 4) {
				imageView.setImageResource(R.drawable.index_doorbell);
				textView.setText(R.string.type_doorbell_str);
			}

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intt = new Intent();
		// The index uses the same numbering as the rows, 0 to 4, so tapping the doorbell row
		// returns 4.
		intt.putExtra("postion", position);
		setResult(RESULT_OK, intt);
		finish();
	}
}
