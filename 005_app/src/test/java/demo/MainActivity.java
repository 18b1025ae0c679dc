package demo;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity implements View.OnClickListener {

    public void onClick(View v) {
    }

    public Object[] web() {
        return new Object[]{new WebView(this), new WebViewClient()};
    }
}
