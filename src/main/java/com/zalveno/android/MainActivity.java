/*
 * Hosts a WebView whose start page and link rules come from a server request, and shows a blinking
 * banner counting unread stored notifications. onCreate sets up the views and calls requestData.
 * Its Ajax reply feeds setData, which stores the URLs and lists and calls loadWebsite. Page loads
 * then go through loadURL, which keeps its own history list for the back button. The very first
 * load uses a desktop user agent and reloads with the WebView's own agent once it finishes. Later
 * finished pages record that in storage and run checkNotif, which reschedules itself every five
 * seconds.
 */
package com.zalveno.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.android.modul.Initialize;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    SwipeRefreshLayout swipeRefresh;
    WebView myWebView;
    String TAG = "MainActivity";
    final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
    final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    /**
     * Filled in onCreate with the WebView's default agent before it is replaced, so it can be
     * restored later.
     */
    String OLD_USER_AGENT = "";
    /**
     * URLs in load order, with the current page last. loadURL never appends a URL equal to the
     * last entry.
     */
    ArrayList<String> webHistory = new ArrayList<>();
    Ajax ajax;
    RelativeLayout logoView;
    String loadDataURL = Initialize.ip_server+"getData.php";
    String webViewURL = Initialize.webViewURL;
    /**
     * True until the storage key isFirst is set. While true, the next finished page triggers the
     * user-agent switch and reload instead of the notification check.
     */
    boolean isFirst = true;
    ProgressBar progressBar;
    /**
     * Substrings that mark a link to be launched as an Android intent instead of loaded. Replaced
     * from the server reply in setData.
     */
    ArrayList<String> openIntent = new ArrayList<>();
    /**
     * Exact URLs that are loaded but never recorded in webHistory.
     */
    ArrayList<String> noHistory = new ArrayList<>();

    LinearLayout notificationView;
    TextView notificationTxt;
    View notificationCancel;
    /**
     * Guards against starting a second blink loop while one is already posting itself.
     */
    boolean showAnimate = false;
    Handler animateHandler;
    /**
     * Carries only the five-second checkNotif recheck, so clearing all its callbacks cancels
     * exactly that.
     */
    Handler handler = new Handler();
    Runnable animateRunnable;
    /**
     * Current banner colour; animateHead toggles it between the two shades.
     */
    String oldColor="#dd6c21";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        logoView = findViewById(R.id.logoView);
        notificationView = findViewById(R.id.notificationView);
        notificationTxt = findViewById(R.id.notificationTxt);
        notificationCancel = findViewById(R.id.notificationCancel);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), NotificationActivity.class);
                startActivity(i);

            }
        });
        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);
        myWebView.setScrollbarFadingEnabled(true);
        OLD_USER_AGENT = myWebView.getSettings().getUserAgentString();
        myWebView.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
        // An empty stored value means no page has finished since the first-run switch, so the
        // desktop agent stays for this first load.
        if (!Initialize.getStorage(getBaseContext(), "isFirst").equals("")) {
            isFirst = false;
            myWebView.getSettings().setUserAgentString(OLD_USER_AGENT);
        }

        // Pull-to-refresh is enabled only while the page is scrolled to the very top, so dragging
        // down inside a scrolled page scrolls instead of reloading.
        myWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (myWebView.getScrollY() == 0){
                    swipeRefresh.setEnabled(true);
                }else{
                    swipeRefresh.setEnabled(false);
                }

            }
        });
        // Nothing is loaded into the WebView until this request's reply reaches setData.
        requestData();

        if (!Initialize.isMyServiceRunning(getBaseContext(), MyService.class)) {
            Intent i = new Intent(getBaseContext(), MyService.class);
            startService(i);
        }

    }

    void loadWebsite(){
        // Called again after the first page finishes. Each call replaces both clients and
        // schedules another load of webViewURL.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        }
        );
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean hiddenIntent = false;
                for (int i=0; i<openIntent.size(); i++) {
                    if (url.contains(openIntent.get(i))) {
                        hiddenIntent = true;
                        break;
                    }
                }
                if (hiddenIntent) {
                    try {
                        Log.d(TAG, url);
                        // The intent target is chosen only from its action, data and categories,
                        // because the explicit component and selector are cleared. If no activity
                        // resolves, nothing is launched, but the WebView still does not load the
                        // URL.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    } catch (URISyntaxException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else
                    loadURL(view, url, true);
                // loadURL has loaded the page itself, and an intent URL that does not parse is not
                // a page, so the WebView loads nothing of its own.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                // First run trace: the desktop-agent page finishes, isFirst becomes false, the
                // default agent is restored and loadWebsite reloads webViewURL. That reload is not
                // added to history again, because it equals the last entry.
                if(isFirst) {
                    isFirst = false;
                    myWebView.getSettings().setUserAgentString(OLD_USER_AGENT);
                    loadWebsite();
                } else {
                    // From the second finished page on, this marks first run as done and refreshes
                    // the notification banner. checkNotif clears any pending recheck, so repeated
                    // page loads keep only one.
                    Initialize.setStorage(getBaseContext(), "isFirst", "oke");
                    checkNotif();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            logoView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        // The start page loads 100 ms later, after the new clients are in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadURL(myWebView, webViewURL, false);
            }
        }, 100);
    }

    /**
     * The history flag only controls whether the spinner shows; the history list is updated either
     * way. With [A, B], loading B adds nothing, loading C adds C, and a URL listed in noHistory is
     * never added.
     */
    void loadURL(WebView view, String url, boolean history){
        if (history) {
            progressBar.setVisibility(View.VISIBLE);
        }
        boolean addHistory = true;
        if (webHistory.size() > 0) {
            if (webHistory.get(webHistory.size() - 1).equals(url))
                addHistory = false;
        }
        if (noHistory.contains(url))
            addHistory = false;
        if (addHistory) {
            webHistory.add(url);
        }
        Log.d(TAG, webHistory.toString());
        view.loadUrl(url);
    }

    @Override
    public void onRefresh() {
        // Reloads the current page without touching webHistory.
        myWebView.reload();
    }

    /**
     * Posts one text field, callback=draw, to loadDataURL. The listener reads element 0 of the
     * reply and applies it only when its int "result" equals 1. An error reply has no "result"
     * key, so getInt throws and its message is shown in a toast. A reply without a "msg" string
     * also throws.
     */
    void requestData(){
        try {
            JSONArray dataRequest = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("callback", "draw");
            dataRequest.put(json);
            Ajax.TaskListener listener = new Ajax.TaskListener() {
                @Override
                public void onFinished(JSONArray result) {
                    try {
                        Log.d(TAG, result.toString());
                        int status = result.getJSONObject(0).getInt("result");
                        result.getJSONObject(0).getString("msg");
                        if (status == 1){
                            setData(result.getJSONObject(0));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        ajax.cancel(true);
                    }
                }
            };
            ajax = new Ajax(loadDataURL, "POST", dataRequest, listener);
            ajax.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists are replaced, not merged. A missing key or array throws, which stops before
     * loadWebsite, so no page is loaded. Any fields assigned before the failing key keep their new
     * values.
     */
    void setData(JSONObject result){
        try{
            loadDataURL = result.getString("getDataURL");
            webViewURL = result.getString("webViewURL");
            openIntent = new ArrayList<>();
            for (int i=0;i<result.getJSONArray("intent").length(); i++){
                openIntent.add(result.getJSONArray("intent").getString(i));
            }
            noHistory = new ArrayList<>();
            for (int i=0;i<result.getJSONArray("noHistory").length(); i++){
                noHistory.add(result.getJSONArray("noHistory").getString(i));
            }
            loadWebsite();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // With [A, B] the last entry is dropped and A is loaded. A is then the last entry, so
        // loadURL does not append it again. With one entry or none, an exit confirmation is shown
        // instead.
        if (webHistory.size() > 1) {
            webHistory.remove(webHistory.size() - 1);
            loadURL(myWebView, webHistory.get(webHistory.size() - 1), true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Apakah anda ingin keluar dari aplikasi. Tekan 'Exit' untuk keluar.");
            builder.setTitle("Title of alert dialog");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }});
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }});
            builder.show();

        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending recheck and the blink loop so neither runs after the activity is
        // gone, then asks for the background service again.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (animateHandler != null && animateRunnable != null)
            animateHandler.removeCallbacks(animateRunnable);
        Intent i = new Intent(getBaseContext(), MyService.class);
        startService(i);
    }

    /**
     * Counts stored notifications with status 0 whose isShown is false or missing. For
     * [{status:0}, {status:0, isShown:true}, {status:1}] the count is 1. Empty storage gives 0. A
     * parse error keeps whatever was counted before it, and the banner is shown even for 0.
     */
    public void checkNotif() {
        int status0 = 0;
        try{
            if (!Initialize.getStorage(getBaseContext(), "dataNotification").equals("")) {
                JSONArray notificationJSON = new JSONArray(Initialize.getStorage(getBaseContext(), "dataNotification"));
                for (int i = 0; i < notificationJSON.length(); i++) {
                    JSONObject notificationJSONElement = notificationJSON.getJSONObject(i);
                    if (notificationJSONElement.getInt("status") == 0) {
                        if (!notificationJSONElement.has("isShown")){
                            status0++;
                        } else {
                            if (!notificationJSONElement.getBoolean("isShown"))
                                status0++;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        notificationTxt.setText("Ada "+status0+" Pemberitahuan");
        notificationView.setVisibility(View.VISIBLE);

        // Starts the blink loop only once. Later calls with a non-zero count leave the running
        // loop alone.
        if (status0 > 0){
            if (!showAnimate) {
                showAnimate = true;
                animateRunnable = new Runnable() {

                    @Override
                    public void run() {
                        animateHead();
                    }

                };
                animateHandler = new Handler();
                animateHandler.postDelayed(animateRunnable, 500);
            }
        } else {
            // Stops the loop and resets the banner to the base colour. animateHead also returns
            // early once showAnimate is false.
            showAnimate = false;
            if (animateHandler != null && animateRunnable != null)
                animateHandler.removeCallbacks(animateRunnable);
            notificationView.setBackgroundColor(Color.parseColor("#dd6c21"));
        }

        // One pending recheck at a time, however often a finished page calls checkNotif.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                checkNotif();
            }
        }, 5000);

    }

    /**
     * Swaps the colour every 500 ms and reposts itself, so one full cycle takes one second. It
     * runs until showAnimate is cleared or the callback is removed.
     */
    void animateHead() {
        if (!showAnimate)
            return;
        if (oldColor.equals("#dd6c21"))
            oldColor = "#983e02";
        else
            oldColor = "#dd6c21";

        notificationView.setBackgroundColor(Color.parseColor(oldColor));
        animateHandler.postDelayed(animateRunnable, 500);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private class JsInterface{
        @JavascriptInterface
        public void receiveString( String value )
        {

        }
    }

}
