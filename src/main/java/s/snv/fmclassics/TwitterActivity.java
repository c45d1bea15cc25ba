/*
 * Reuses WebviewActivity to load the X profile page named by the twitter_id resource, passing the
 * menu_twitter string along with the address.
 */
package s.snv.fmclassics;

import android.os.Bundle;

public class TwitterActivity extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        loadUrl(
                "https://x.com/" + getResources().getString(R.string.twitter_id),
                getResources().getString(R.string.menu_twitter)
        );
    }
}
