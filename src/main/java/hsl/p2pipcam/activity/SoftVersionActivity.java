/*
 * Shows the software version screen from its layout, under a header with a back label, a version
 * title and a hidden function button.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.TextView;

import lorsavo.p2pipcam.R;

public class SoftVersionActivity extends BaseActivity
{
	private TextView tv_version_code;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_version_screen);
        initHeaderView();
    	hideFunction();
    	setBackText(getResources().getString(R.string.back));
        setTitleText(getResources().getString(R.string.soft_version_str));
    }
    
}
