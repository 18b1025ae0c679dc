package demo;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity implements View.OnClickListener {

    static WebView shown;

    static void show(Activity activity) {
        shown = (WebView) activity.findViewById(1);
    }

    public void onClick(View v) {
    }

    public Object[] web() {
        return new Object[]{new WebView(this), new WebViewClient()};
    }
}
