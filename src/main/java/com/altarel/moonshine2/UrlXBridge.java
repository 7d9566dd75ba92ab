/*
 * Dispatches a command by name, matched case-insensitively. "openUrl" starts an ACTION_VIEW intent
 * for param1 through the static activity, which must be set first, and any other name does
 * nothing.
 */
package com.altarel.moonshine2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlXBridge {
    public static Activity activity;
    static void Bridge(String functionName, String param1, String param2) {

        if(functionName.equalsIgnoreCase("openUrl")){
            openUrl(param1);
        }
    }

    static void openUrl(String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }
}
