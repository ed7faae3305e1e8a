/*
 * Shows one of two policy pages in a WebView, chosen by the localized privacy_policy string, and
 * finishes when the close button is tapped.
 */
package com.oh1000.limitedvolume;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class TermsDetailActivity extends AppCompatActivity {
    final String primaryUrl = "https://policy.example/page";
    final String secondaryUrl = "https://policy.example/page-p";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_detail_view);

        // When the resource string equals this fixed literal, the app is running with that
        // translation and primaryUrl loads; every other locale gets secondaryUrl.
        if (getString(R.string.privacy_policy).equals("개인정보처리방침") == true) {
            WebView webView = (WebView)findViewById(R.id.terms_item_view_body_webView);
            webView.loadUrl(primaryUrl);
        } else {
            WebView webView = (WebView)findViewById(R.id.terms_item_view_body_webView);
            webView.loadUrl(secondaryUrl);
        }

        findViewById(R.id.terms_detail_view_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
