package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import lorsavo.p2pipcam.R;

/**
 * Slider of the ring screens: the ring icon (door_slider_icon) let go at the right end sends 0
 * (open), at the left end 1 (close).
 */
public class MySliderRelativeLayout extends SliderRelativeLayout
{
	public MySliderRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.id.door_slider_icon);
	}

	@Override
	protected int slideCode(View handle, float offset)
	{
		if (handle.getLeft() + offset <= 0)
		{
			return 1;
		}
		return super.slideCode(handle, offset);
	}
}
