/*
 * Shows a help page from the app assets in a WebView with JavaScript on, under a header with a
 * back label, a help title and no function button.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.webkit.WebView;

import lorsavo.p2pipcam.R;

import java.util.Locale;

public class SoftHelpActivity extends BaseActivity
{
	private WebView aboutView;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_help);
        initHeaderView();
        hideFunction();
        setBackText(getResources().getString(R.string.back));
        setTitleText(getResources().getString(R.string.soft_help_str));
        aboutView = (WebView) findViewById(R.id.aboutid);
        aboutView.getSettings().setJavaScriptEnabled(true);
        // Loads the Chinese page when the default locale's language is zh, and the English page
        // otherwise.
        if (Locale.getDefault().getLanguage().equals("zh") || Locale.getDefault().getLanguage().equals("zh_CN"))
        {
        	aboutView.loadUrl(" file:///android_asset/help_zh.html "); 
        }
        else
        {
        	aboutView.loadUrl(" file:///android_asset/help_en.html"); 
        }
    }
    
}
