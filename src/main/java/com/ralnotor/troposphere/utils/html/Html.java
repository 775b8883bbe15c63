package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

public class Html {

    public static Spanned fromHtml(String html) {
        return android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
    }
}
