/*
 * Hosts a web app in a DWebView, exposes native features to its JavaScript through the JsApi and
 * TrackingJsApi bridge objects, and hands each native outcome back to the page through callHandler
 * under names such as onScanResult, onLocationResult, onBranchResult and
 * onRequestPermissionsResult. onCreate must run first: it sets the static singleton, the login
 * callback manager and dwebView, all of which the web clients and callbacks below read. Work that
 * ends in another activity (Facebook login, file picking, camera, QR scanning, permission dialogs)
 * stores its pending callback in a field. The result then comes back through onActivityResult or
 * onRequestPermissionsResult, which answers that callback.
 */
package wendu.jsbdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set in onCreate. The anonymous WebChromeClient and WebViewClient use it to reach fields and
     * methods of the current activity instance.
     */
    private static MainActivity singleton;
    private DWebView dwebView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds the JavaScript callback from the latest startFacebookLogin call. The login callbacks
     * registered in onCreate complete it later, so each new call replaces any earlier handler that
     * has not yet been answered.
     */
    private CompletionHandler<String> facebookLoginHandler;
    private CallbackManager mCallbackManager;
    public boolean error;
    /**
     * A "file:" URI string for the temporary photo file prepared in onShowFileChooser.
     * onActivityResult returns it when the picker result carries no data, which is how a camera
     * capture comes back.
     */
    protected String mCameraPhotoPath;
    /**
     * Pending callback for the pre-Lollipop openFileChooser path, which takes a single Uri. It is
     * answered and cleared in onActivityResult.
     */
    protected ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for onShowFileChooser, which takes an array of Uris. It is answered and
     * cleared in onActivityResult, and answered with null first if a new chooser replaces it.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * One code, 1, serves both the file chooser activity result and the storage and camera
     * permission requests made by onShowFileChooser.
     */
    protected static final int FILE_CHOOSER_REQUEST_CODE=1;
    /**
     * Wall-clock time in milliseconds of the last WebView load error. Its initial value of 0 makes
     * hasError false until an error is recorded.
     */
    protected long mLastError;
    protected boolean multiple_files = false;

    protected void setLastError()
    {
        mLastError = System.currentTimeMillis();
    }
    protected boolean hasError()
    {
        // Reports true within 500 ms after the last error. Example: an error at t=1000 and
        // onPageFinished at t=1300 gives 1500 >= 1300, which is true, so the error screen stays
        // up. At t=1600 the check gives 1500 >= 1600, which is false.
        return mLastError + 500 >= System.currentTimeMillis();
    }

    /**
     * When a valid, unexpired token already exists, the handler is completed at once. Otherwise
     * the layout's LoginButton is clicked to start the SDK flow. That flow's result reaches the
     * callback registered in onCreate, and only because onActivityResult forwards every result to
     * mCallbackManager.
     */
    public void startFacebookLogin(final List<String> permissions, final CompletionHandler<String> facebookLoginHandler) {
        this.facebookLoginHandler = facebookLoginHandler;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            String fbToken = accessToken.getToken();
            Log.d("[facebook]", fbToken);

            //Contact API
            if (this.facebookLoginHandler != null) {
                // The handler receives a JSON string such as {"status":"success","token":"..."}. A
                // JSONException here is only printed, so the handler still gets whatever keys were
                // added before it.
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "success");
                    json.put("token", fbToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.facebookLoginHandler.complete(json.toString());
            }
        } else {
            // not logged in
            LoginButton loginButton = findViewById(R.id.login_button);
            // The permissions from JavaScript are set on the button before the click, so the login
            // dialog requests exactly that list.
            loginButton.setPermissions(permissions);

            Log.d("[facebook]", String.valueOf(loginButton));
            Log.d("[facebook]", loginButton.getAuthType());

            try {
                loginButton.performClick();
            } catch (Exception e) {
                Log.e("[facebook]", e.getMessage());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex support as soon as the base context is attached, before onCreate runs
        // any other code.
        MultiDex.install(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Branch is given the data URI of the intent that launched the activity, or null when
        // there is none. It reports through the shared callback field.
        Uri data = this.getIntent() != null ? this.getIntent().getData() : null;
        Branch.sessionBuilder(this).withCallback(callback).withData(data).init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that later getIntent calls, including the session reInit
        // that follows, see the new link rather than the one that first launched the activity.
        this.setIntent(intent);
        Branch.sessionBuilder(this).withCallback(callback).reInit();
    }

    /**
     * Shared by onStart and onNewIntent. On success it passes the referring parameters to
     * JavaScript as a JSON string, and it skips the page when dwebView has not been created yet.
     * On error it only logs.
     */
    private final Branch.BranchReferralInitListener callback = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                // Pass along to JavaScript.
                Log.i("BRANCH SDK", referringParams.toString());
                if (dwebView != null) {
                    Log.i("BRANCH SDK", "dwebview is not null");
                    dwebView.callHandler("onBranchResult", new Object[]{referringParams.toString()});
                }
            } else {
                Log.i("BRANCH SDK", error.getMessage());
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.newLogger(this);

        // Must be set before the web clients below are installed, because their callbacks read
        // their state through this static reference.
        singleton = this;

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The callback manager created here receives activity results in onActivityResult. The
        // LoginButton callbacks registered with it complete facebookLoginHandler with a success,
        // cancel or error status.
        mCallbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = findViewById(R.id.login_button);
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                setResult(RESULT_OK);
                String fbToken = loginResult.getAccessToken().getToken();
                Log.d("[facebook]", fbToken);

                // Contact API
                if (facebookLoginHandler != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", "success");
                        json.put("token", fbToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    facebookLoginHandler.complete(json.toString());
                }
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                Log.d("[facebook]", "onCancel");

                // Contact API
                if (facebookLoginHandler != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", "cancel");
                        // org.json removes a key when it is put with a null value, so cancel and
                        // error results arrive as {"status":"cancel"} or {"status":"error"} with
                        // no token key.
                        json.put("token", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    facebookLoginHandler.complete(json.toString());
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("[facebook]", "onError");

                // Contact API
                if (facebookLoginHandler != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", "error");
                        json.put("token", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    facebookLoginHandler.complete(json.toString());
                }
            }
        });

        dwebView = findViewById(R.id.webview);
        dwebView.setBackgroundColor(Color.TRANSPARENT);
        error = false;


        dwebView.getSettings().setJavaScriptEnabled(true);

        // The bridge object registered with a null namespace exposes its methods at the top level
        // of the JavaScript API. TrackingJsApi is grouped under the "tracking" namespace.
        dwebView.addJavascriptObject(new JsApi(this), null);

        dwebView.addJavascriptObject(new TrackingJsApi(this), "tracking");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            dwebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // older android version, disable hardware acceleration
            dwebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            dwebView.getSettings().setEnableSmoothTransition(true);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dwebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dwebView.getSettings().setOffscreenPreRaster(true);
        }

        dwebView.getSettings().setDomStorageEnabled(true);
        // The app cache is stored in the app's private cache directory, which refreshWebview
        // clears together with the WebView cache.
        dwebView.getSettings().setAppCacheEnabled(true);
        dwebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        dwebView.getSettings().setUseWideViewPort(true);

        dwebView.getSettings().setSaveFormData(false);

        dwebView.setWebChromeClient(new WebChromeClient(){
            //The undocumented magic method override
            //Android 4.x
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                singleton.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                if (singleton.multiple_files && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                singleton.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILE_CHOOSER_REQUEST_CODE);
            }

            // For Lollipop 5.0+ Devices
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // check for permission
                String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                // All three branches request permissions without waiting for an answer, and the
                // chooser below is launched anyway. The answers arrive later in
                // onRequestPermissionsResult under FILE_CHOOSER_REQUEST_CODE, so the first chooser
                // may open before access is granted.
                if(  (ContextCompat.checkSelfPermission(singleton, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(singleton, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) )
                {
                    ActivityCompat.requestPermissions(singleton, perms, FILE_CHOOSER_REQUEST_CODE);
                }
                else if (ContextCompat.checkSelfPermission(singleton, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] fpermission = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(singleton, fpermission, FILE_CHOOSER_REQUEST_CODE);
                }
                else if (ContextCompat.checkSelfPermission(singleton, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                    String[] cpermission = new String[] {Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(singleton, cpermission, FILE_CHOOSER_REQUEST_CODE);
                }

                // Double check that we don't have any existing callbacks
                if (singleton.mFilePathCallback != null) {
                    // Each WebView file callback has to be answered once. A chooser still pending
                    // is answered with null, which cancels it, before the new callback is stored.
                    singleton.mFilePathCallback.onReceiveValue(null);
                }
                singleton.mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only when some app can handle image capture and the
                // temporary file was created. Otherwise takePictureIntent stays or becomes null
                // and the chooser lists only content sources.
                if (takePictureIntent.resolveActivity(singleton.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = singleton.createImageFile();
                        takePictureIntent.putExtra("PhotoPath", singleton.mCameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e("fileupload", "Image file creation failed", ex);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult turn this path straight back
                        // into a Uri when the camera returns without data.
                        singleton.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                // Create new Intent, content type to image and allow multiple files if needed (The other code should deal with that part of it)
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                if (singleton.multiple_files) {
                    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                // Add all the extra Intents into one array
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{ takePictureIntent };
                } else {
                    intentArray = new Intent[0];
                }

                // Add all the Intents to one
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                // The chooser shows the content picker as the main option, and the camera intent,
                // if any, as an extra entry. Returning true tells the WebView that this app will
                // answer filePathCallback.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                singleton.startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);

                return true;
            }
        });

        dwebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets the WebView load the URL itself. That happens for URLs on
                // the base origin and for facebook.com URLs without the "external:" prefix. Every
                // other URL is handed to the system, and true is returned.
                if (url != null && isBaseUrl(url)) {
                    Log.d("[main] - UrlLoad", "starts with base_url");
                    return false;
                } else if (url != null && url.contains("facebook.com") && !url.startsWith("external:")) {
                    Log.d("[main] - UrlLoad", "contains 'facebook.com', but does NOT start with 'external:'");
                    return false;
                } else if (url != null && url.startsWith("external:")) {
                    Log.d("[main] - UrlLoad", "begins with 'external:'");
                    // 9 is the length of "external:", so "external:abc" opens "abc" in an outside
                    // app.
                    loadExternalURL(view, url.substring(9));

                } else {
                    Log.d("[main] - UrlLoad", "else");
                    loadExternalURL(view, url);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The flag and the timestamp together let onPageFinished, which also runs after a
                // failed load, keep the error layout visible instead of hiding it.
                singleton.error = true;

                setLastError();
                Log.e("[main] - UrlLoad", "failingUrl: " + failingUrl);
                Log.e("[main] - UrlLoad", "errorCode: " + errorCode);
                Log.e("[main] - UrlLoad", "description: " + description);

                RelativeLayout noConnection = singleton.findViewById(R.id.no_connection);
                noConnection.setVisibility(View.VISIBLE);

                Button retryButton = findViewById(R.id.retry_button);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The current document is emptied before reload so the failed page's
                        // content is not shown while the retry loads. A new click listener is set
                        // on each error, replacing the previous one.
                        dwebView.loadUrl("javascript:document.open();document.close();");
                        dwebView.reload();
                    }
                });

            }

            public void onPageFinished(WebView view, String url) {
                // The page is shown and the no-connection layout hidden only when no error
                // happened in the last 500 ms. The error flag is reset on every finish, whatever
                // the outcome.
                if (singleton.hasError() == false) {
                    if (dwebView.getVisibility() != View.VISIBLE) {
                        dwebView.setVisibility(View.VISIBLE);
                    }
                    hideErrorScreen();
                }
                singleton.error = false;
            }

            public void hideErrorScreen() {
                RelativeLayout noConnection = singleton.findViewById(R.id.no_connection);
                if (noConnection.getVisibility() == View.VISIBLE) {
                    noConnection.setVisibility(View.GONE);
                }
            }

            // Opens the URL with ACTION_VIEW in whatever app handles it. If the start fails, for
            // example because no app can handle the URI, the user sees a toast and the WebView
            // stays where it is.
            private void loadExternalURL(WebView view, String url) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.getMessage();
                    showToast("Deze link werkt nu eventjes niet :( Probeer het later nog een keer.");
                }
            }
        });

        // The start URL defaults to the base_start_url resource. A launch intent can replace it
        // only with action "pushURL" and a "pushURL" extra that passes isBaseUrl. A push URL
        // outside the base origin is logged and ignored.
        String loadStartUrl = getString(R.string.base_start_url);

        // check if app is loaded through a url
        Intent intent = getIntent();
        Log.d("[main] - intent", intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d("[main] - intent", "has extras");
            if (extras.containsKey("action")) {
                String action = intent.getStringExtra("action");
                Log.d("[main] - intent", "extras contain action");

                if (action.equals("pushURL")) {
                    if (extras.containsKey("pushURL")) {
                        String pushURL = intent.getStringExtra("pushURL");
                        if (isBaseUrl(pushURL)) {
                            loadStartUrl = pushURL;
                            Log.d("[main] - intent", "pushURL. Load: "+loadStartUrl);
                        } else {
                            Log.d("[main] - intent", "pushURL outside base_url ignored");
                        }
                    }
                }
            }
        }

        loadURL(loadStartUrl);

        Log.d("waar", "shouldOverrideUrlLoading: kom ik hier?????");

        Log.d("kaas", Integer.toString(getStatusBarHeight()));

        // One time code after version update
        checkVersionStatus();
    }

    private boolean isBaseUrl(String url) {
        String baseUrl = getString(R.string.base_url);
        // A quick prefix test against base_url without its last character, for example "abcd/"
        // becomes "abcd", followed by a full comparison of scheme and host (ignoring case) and
        // port. A URL sharing only a string prefix but with a different host or port is rejected.
        // Null is rejected.
        if (url == null || !url.startsWith(baseUrl.substring(0, baseUrl.length() - 1))) {
            return false;
        }
        Uri base = Uri.parse(baseUrl);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name is "img_" plus the current yyyyMMdd_HHmmss time plus "_". createTempFile adds a
        // unique suffix and ".jpg" and creates the empty file in the public Pictures directory,
        // throwing IOException when it cannot.
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    public void loadURL(String url) {
        dwebView.loadUrl(url);
        // Each call schedules another delayed background change, so the window background turns
        // black three seconds after every load started through this method.
        changeRootBackgroundColor();
    }

    public void clearHistory() {
        Log.d("[main] - history", "clearHistory");
        dwebView.clearHistory();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Get the status bar height on Android
     *
     * @return Status bar height in pixels
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name. When the resource is
        // missing the id is 0 and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    //Initiate scanning.
    // Used by javascript to start opening scanner layout views.
    public void initiateScan(int requestCode, Object obj) throws JSONException {
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.setCaptureActivity(CustomScanActivityAlt.class);

        // obj must be a JSONObject, or the cast throws ClassCastException. Its optional "layout"
        // string is passed to CustomScanActivityAlt as an extra.
        JSONObject json = (JSONObject) obj;
        if (json.has("layout")) {
            integrator.addExtra("layout", json.getString("layout"));
        }

        // The caller's request code comes back in onActivityResult, where it is passed to the
        // page's onScanResult handler so the page can match results to scans.
        integrator.setRequestCode(requestCode);
        integrator.setBeepEnabled(false);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    // Sets the brightness, input range 0.0 - 1.0
    public void setBrightness(float brightness) {

        //Cut of 0 - 1 range
        if ((brightness < 0 || brightness > 1) && (brightness != -1)) {
            // Values outside 0..1 are clamped, except -1, which LayoutParams treats as "no
            // override" and so gives control back to the system setting. Example: -0.5 becomes 0,
            // 1.7 becomes 1, and 0.4 is used as is.
            brightness = (brightness <= 0) ? 0 : 1;
        }

        // Get the current window attributes
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // Set the brightness of this window
        layoutParams.screenBrightness = brightness;

        // Apply attribute changes to this window
        getWindow().setAttributes(layoutParams);
    }

    public void sendTag(String key, String value) {
        OneSignal.sendTag(key, value);
    }

    public void markExternalUserId (String externalUserId) {
        OneSignal.setExternalUserId(externalUserId);
    }

    public void showNotification(String id, String message, Integer expiresAfterSecs, Boolean shouldCloseAfterAck) {
        NotificationUtils.showNotification(this, id, message, expiresAfterSecs, shouldCloseAfterAck);
    }

    public void hideNotification(Integer code) {
        NotificationUtils.hideNotification(this, code);
    }

    //This does the actual work! It stores the activity result.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d("onActivityResult", "requestCode: "+requestCode);
        // Every result goes to the Facebook callback manager first, whatever the request code, so
        // that login results reach the callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 is the file chooser. Any other code is treated as a scanner result and
        // reported to the page.
        if(requestCode==FILE_CHOOSER_REQUEST_CODE)
        {
            super.onActivityResult(requestCode, resultCode, intent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Uri[] results = null;
                // Check that the response is a good one
                if(resultCode==Activity.RESULT_OK && requestCode == FILE_CHOOSER_REQUEST_CODE) {
                    if(null==mFilePathCallback)
                    {
                        return;
                    }
                    // An empty result means the camera wrote to the prepared file, so that file's
                    // URI is returned. Otherwise a single data URI takes priority over clip data,
                    // and clip data is read only when multiple_files is set.
                    if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {
                        // If there is not data, then we may have taken a photo
                        if(mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (multiple_files && intent.getClipData() != null) {
                            final int numSelectedFiles = intent.getClipData().getItemCount();
                            results = new Uri[numSelectedFiles];
                            for (int i = 0; i < numSelectedFiles; i++) {
                                results[i] = intent.getClipData().getItemAt(i).getUri();
                            }
                        }
                    }
                }

                if (null == mFilePathCallback) {
                    return;
                }

                mFilePathCallback.onReceiveValue(results);
                // Clearing the callback after answering it keeps onShowFileChooser from answering
                // it a second time when it next checks for a pending callback.
                mFilePathCallback = null;
            } else
            {
                if(requestCode == FILE_CHOOSER_REQUEST_CODE)
                {
                    if(null == mUploadMessage) return;
                    // The pre-Lollipop callback gets the picked URI only on RESULT_OK with an
                    // intent. Otherwise it gets null.
                    Uri result = intent == null || resultCode != MainActivity.RESULT_OK ? null : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        } else {
            String status;
            String scanResult;

            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);
            // Null contents, from a cancelled scan, are reported as status "canceled" with an
            // empty result string. Otherwise the status is "success" and the scanned text is sent.
            if(result.getContents() == null) {
                status = "canceled";
                scanResult = "";
            } else {
                status = "success";
                scanResult = result.getContents();
            }

            Log.d("[main] - scanner", "Status: " + status + ". Content: " + scanResult);
            dwebView.callHandler("onScanResult", new Object[]{requestCode, status, scanResult});
        }
    }

    @Override
    public void onBackPressed() {

        // Goes back in the WebView only when the WebView has focus and has history. Otherwise the
        // task is sent to the background, and the activity is not finished.
        if (dwebView.isFocused() && dwebView.canGoBack()) {
            // move back in webview history
            dwebView.goBack();
        } else {
            // default
            moveTaskToBack(true);
        }
    }

    private void changeRootBackgroundColor() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 3 seconds, make the window background black
                getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            }
        }, 3000);
    }

    public void getLastLocation() throws JSONException {
        Log.d("[main] - location", "getLastLocation");
        // The coordinates come back through onLocationResult, which passes latitude, longitude and
        // accuracy to the page's onLocationResult handler.
        LocationUtils.getLastLocation(this);
    }

    public void onLocationResult(double latitude, double longitude, float accuracy) {
        dwebView.callHandler("onLocationResult", new Object[]{latitude, longitude, accuracy});
    }

    // Check for Permissions (Android 6.0)
    public boolean hasPermission(String permission) {
        // Before Android 6.0, permissions are granted at install time, so every permission counts
        // as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    // Ask for Permissions (Android 6.0)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission and its first grant result are reported. An empty array gives
        // an empty permission name, and the state then depends on the rationale check.
        String permission = permissions.length > 0 ? permissions[0]: "";
        Log.d("permission", "x.0.CheckingResult permission for: " + permission);

        String state = "authorized";
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("permission", "x.1.Authorized");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(permission)) {
                //denied
                Log.d("permission", "x.1.DeniedForNow");
                state = "deniedForNow";
            } else {
                //set to never ask again
                Log.d("permission", "x.1.Denied: " + permission);
                PreferenceUtils.permissionAlwaysDenied(getApplicationContext(), permission, true);
                state = "denied";
            }
        }

        dwebView.callHandler("onRequestPermissionsResult", new Object[]{requestCode, permission, state});
    }

    public void requestPermission(final Integer requestCode, final String permission, final CompletionHandler<String> handler) {
        // The same as checkPermission with force set, so an undecided or temporarily denied
        // permission opens the system dialog.
        this.checkPermission(requestCode, permission, true, handler);
    }

    public void checkVersionStatus() {
        int previousVersionCode = PreferenceUtils.previousVersionCode(getApplicationContext());
        int recentVersionCode = PreferenceUtils.recentVersionCode(getApplicationContext());
        int currentVersionCode = PreferenceUtils.currentVersionCode(getApplicationContext());
        String status;

        Log.d("appVersion", "previousVersionCode: "+previousVersionCode);
        Log.d("appVersion", "recentVersionCode: "+recentVersionCode);
        Log.d("appVersion", "currentVersionCode: "+currentVersionCode);

        // A stored recent code of 0 means no version was recorded before, and the status is
        // "first". A stored code that differs from the current one gives "new" and keeps the old
        // code as the previous one. Example: recent 5 and current 6 give "new", previous becomes
        // 5, and recent becomes 6.
        if (recentVersionCode > 0) {
            if (previousVersionCode == 0) {
                status = "next,noPrevious";
            } else {
                status = "next";
            }
            if (recentVersionCode != currentVersionCode) {
                status = "new";
                PreferenceUtils.setPreviousVersionCode(getApplicationContext(), recentVersionCode);
            }
        } else {
            status = "first";
        }

        Log.d("appVersion", "--- status: "+status);

        // update current version
        PreferenceUtils.setRecentVersionCode(getApplicationContext(), currentVersionCode);

        if (status.equals("first")) {
            refreshWebview();
        }
    }

    public void refreshWebview() {
        Log.d("appVersion", "refresh");
        // Loading a javascript: URL runs the script in the current page, clearing that origin's
        // localStorage. clearCache(true) also removes cached files on disk.
        loadURL("javascript:localStorage.clear()");
        dwebView.clearCache(true);
    }

    public void checkPermission(final Integer requestCode, final String permission, final Boolean force, final CompletionHandler<String> handler) {
        final String[] permissionArray = {permission};
        final Activity activity = this;

        Log.d("permission", "0.Checking permission status for: " + permission);

        // When force is set, the handler is completed right away with "ask" or "deniedForNow|ask".
        // The user's final answer reaches the page later through its onRequestPermissionsResult
        // handler, not through this handler.
        PermissionUtils.checkPermission(this, permission, new PermissionUtils.PermissionAskListener() {
            @Override
            public void onPermissionNotDetermined() {
                if (force) {
                    Log.d("permission", "1.Ask");
                    ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
                    handler.complete("ask");
                } else {
                    Log.d("permission", "1.NotDetermined");
                    handler.complete("notDetermined");
                }
            }

            @Override
            public void onPermissionDeniedForNow() {
                Log.d("permission", "1.Denied");
                if (force) {
                    Log.d("permission", "1.Denied.Ask");
                    ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
                    handler.complete("deniedForNow|ask");
                } else {
                    handler.complete("deniedForNow");
                }
            }

            @Override
            public void onPermissionDenied() {
                Log.d("permission", "1.Denied");
                handler.complete("denied");
            }

            @Override
            public void onPermissionAuthorized() {
                Log.d("permission", "1.Authorized");
                handler.complete("authorized");
            }
        });
    }

    /**
     * A WebViewClient whose only behaviour is a short toast on each load error. It has no other
     * handling and does not change any of the activity's error state.
     */
    public class Callback extends WebViewClient {
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }
}
