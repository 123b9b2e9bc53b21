/*
 * Feeds a ListView from a list of DeviceModel, one platform two-line row per entry with the name
 * above the id. The list reference is kept as given, so changes to it show after
 * notifyDataSetChanged.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;

import java.util.List;

/**
 * Rows of the devices found by a search: name and ID.
 */
public class SearchCameraAdapter extends BaseAdapter
{
	private Context context;
	private List<DeviceModel> list;

	public SearchCameraAdapter(Context context, List<DeviceModel> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused and only a missing one is inflated.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		DeviceModel model = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(model.getDevName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(model.getDevID());
		return convertView;
	}
}
