/*
 * Builds a Facebook page address from the facebook_id string resource and passes it, together with
 * the menu_facebook string, to the inherited loadUrl.
 */
package s.snv.fmclassics;

import android.os.Bundle;

public class FacebookActivity extends WebviewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadUrl("https://www.facebook.com/" + getResources().getString(R.string.facebook_id), getResources().getString(R.string.menu_facebook));
    }
}
