package hsl.p2pipcam.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import lorsavo.p2pipcam.R;

/**
 * Slider of the alarm screen: its handle (slider_icon) follows a horizontal drag; let go at the
 * right end it sends 0 to the main handler, anywhere else it goes back and sends nothing.
 */
public class SliderRelativeLayout extends RelativeLayout
{
	private Handler mainHandler;
	private int handleId;
	private float startX;

	public SliderRelativeLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.id.slider_icon);
	}

	protected SliderRelativeLayout(Context context, AttributeSet attrs, int handleId)
	{
		super(context, attrs);
		this.handleId = handleId;
	}

	public void setMainHandler(Handler handler)
	{
		mainHandler = handler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		View handle = findViewById(handleId);
		float x = event.getX();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startX = x;
				return x >= handle.getLeft() && x <= handle.getRight();
			case MotionEvent.ACTION_MOVE:
				handle.setTranslationX(Math.max(-handle.getLeft(), Math.min(getWidth() - handle.getRight(), x - startX)));
				return true;
			case MotionEvent.ACTION_UP:
				int code = slideCode(handle, handle.getTranslationX());
				handle.setTranslationX(0);
				if (code >= 0 && mainHandler != null)
				{
					mainHandler.sendEmptyMessage(code);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The code for a handle let go at this offset: 0 at the right end, -1 for none.
	 */
	protected int slideCode(View handle, float offset)
	{
		return handle.getRight() + offset >= getWidth() ? 0 : -1;
	}
}
