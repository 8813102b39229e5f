/*
 * A WebView subclass with only the two standard constructors; layout inflation uses the second
 * one, which takes the XML attributes.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the content pages (layout targettype_html, id web).
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
