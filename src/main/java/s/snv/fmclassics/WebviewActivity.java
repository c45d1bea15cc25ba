package s.snv.fmclassics;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The shared web view screen; subclasses call loadUrl with their page and title.
 */
public class WebviewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webView1);
    }

    /**
     * Social pages need JavaScript, and links followed inside them stay in this view.
     */
    protected void loadUrl(String url, String title) {
        // Call only after onCreate; webView is found there and is null before it.
        setTitle(title);

        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, tapped links would open in a separate browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
