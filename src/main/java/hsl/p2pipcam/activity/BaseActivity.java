/*
 * Gives every screen the same header, a single tracked progress dialog and short toasts. A
 * subclass calls initHeaderView after setContentView, because hideFunction, setBackText and
 * setTitleText use the views it looks up. The back button then runs back, which finishes the
 * screen unless overridden, and the function button runs function, which does nothing unless
 * overridden.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import lorsavo.p2pipcam.R;

/**
 * Common frame of the screens: the header included by their layouts (back button, title,
 * function button), a progress dialog and toasts.
 */
public class BaseActivity extends Activity
{
	private Button backBtn, functionBtn;
	private TextView titleItem;
	private ProgressDialog progressDialog;

	protected void initHeaderView()
	{
		backBtn = (Button) findViewById(R.id.header_back);
		titleItem = (TextView) findViewById(R.id.header_title);
		functionBtn = (Button) findViewById(R.id.header_function);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				back();
			}
		});
		functionBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				function();
			}
		});
	}

	protected void hideFunction()
	{
		functionBtn.setVisibility(View.GONE);
	}

	protected void setBackText(String text)
	{
		backBtn.setText(text);
	}

	protected void setTitleText(String text)
	{
		titleItem.setText(text);
	}

	/**
	 * Header back button.
	 */
	protected void back()
	{
		finish();
	}

	/**
	 * Header function button.
	 */
	protected void function()
	{
	}

	protected void showProgressDialog1(String msg)
	{
		// Any dialog still showing is dismissed first, so only one is tracked and
		// hideProgressDialog can always reach it.
		hideProgressDialog();
		// Indeterminate and not cancelable (the last false), so it closes only through
		// hideProgressDialog.
		progressDialog = ProgressDialog.show(this, null, msg, true, false);
	}

	protected void hideProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
