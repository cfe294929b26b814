/*
 * Shows a barcode scanner screen built on the zxing-android-embedded CaptureManager, which is
 * created in onCreate and then receives each lifecycle event of the activity. After decoding
 * starts, the title, subtitle, helper and cancel labels are filled from defaults. An optional
 * "layout" JSON string extra in the launching intent can override the text and color of each
 * label. Cancelling leaves the screen the same way the back key does.
 */
package wendu.jsbdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class CustomScanActivityAlt extends Activity  {

    /**
     * Set in onCreate. The lifecycle overrides call it without a null check, so they depend on
     * onCreate having run first.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private ViewfinderView viewfinderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scan_alt);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        viewfinderView = findViewById(R.id.zxing_viewfinder_view);

        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan options from the launching intent and restores any saved state, so it
        // must run before decode.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts decoding. CaptureManager hands the scan result back to the activity that launched
        // this one.
        capture.decode();
        changeMaskColor(null);
        changeText();
    }

    /**
     * Builds the default label settings, merges any "layout" overrides into them, and then applies
     * them to the four TextViews.
     */
    public void changeText() {
        Intent intent = getIntent();

        // Each label is a mutable map with "text" and "color". By default all four are white, and
        // the helper and cancel labels are empty.
        Map<String, String> title = new HashMap<String, String>();
        title.put("text", "Scan de QR-code");
        title.put("color", "#ffffff");

        Map<String, String> subtitle = new HashMap<String, String>();
        subtitle.put("text", "Richt je telefoon op een QR-code");
        subtitle.put("color", "#ffffff");

        Map<String, String> helper = new HashMap<String, String>();
        helper.put("text", "");
        helper.put("color", "#ffffff");

        Map<String, String> cancel = new HashMap<String, String>();
        cancel.put("text", "");
        cancel.put("color", "#ffffff");



        // The values are the same map instances, so a write through jsOptions.get(key) changes
        // title, subtitle, helper or cancel directly.
        Map<String, Object> jsOptions = new HashMap<String, Object>();
        jsOptions.put("title", title);
        jsOptions.put("subtitle", subtitle);
        jsOptions.put("helper", helper);
        jsOptions.put("cancel", cancel);


        try {
            // Without this extra, the defaults stay as they are.
            if (intent.hasExtra("layout")) {
                String layoutString = intent.getStringExtra("layout");

                Log.d("Scanner", "layoutString: " + layoutString);

                // Expected shape, for example:
                // {"title":{"text":"Scan","color":"#ff0000"},"cancel":{"text":"Stop"}}. If the
                // outer string does not parse, the outer catch leaves every default in place.
                JSONObject jsonObject = new JSONObject(layoutString);

                for (Map.Entry<String, Object> entry : jsOptions.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (jsonObject.has(key)) {
                        // getString on a nested object returns that object's JSON text, which is
                        // parsed again. A nested value that is not JSON text fails to parse, and
                        // only that key is skipped.
                        String nestedValue = jsonObject.getString(key);

                        try {
                            JSONObject nestedJsonObject = new JSONObject(nestedValue);
                            Log.d("Scanner", "nestedJsonObject: " + nestedJsonObject);

                            // Text and color are overridden separately, so a key may change only
                            // one of them.
                            if (nestedJsonObject.has("text")) {
                                String text = nestedJsonObject.getString("text");
                                Log.d("Scanner", "text: " + text);

                                try {
                                    // Every jsOptions value is one of the four string maps, so
                                    // this cast holds.
                                    Map<String, String> nestedValueMap = (Map<String, String>) jsOptions.get(key);
                                    nestedValueMap.put("text", text);
                                } catch (Exception e) {
                                    //catches ClassCastException e
                                    e.printStackTrace();
                                }
                            }

                            if (nestedJsonObject.has("color")) {
                                String color = nestedJsonObject.getString("color");
                                Log.d("Scanner", "color: " + color);

                                try {
                                    Map<String, String> nestedValueMap = (Map<String, String>) jsOptions.get(key);
                                    nestedValueMap.put("color", color);
                                } catch (Exception e) {
                                    //catches ClassCastException e
                                    e.printStackTrace();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView titleText = findViewById(R.id.scanner_title);
        TextView subtitleText = findViewById(R.id.scanner_subtitle);
        TextView helpText = findViewById(R.id.scanner_helptext);
        TextView cancelText = findViewById(R.id.scanner_canceltext);


        //Set color
        try {
            // Color.parseColor throws on formats it does not know, such as "#fff". The empty catch
            // then leaves the color set by the layout.
            String titleColor = title.get("color");
            Log.d("Scanner", "SetColor Title: " + titleColor);
            titleText.setTextColor(Color.parseColor(titleColor));

        } catch (Exception e) {
        }

        try {
            subtitleText.setTextColor(Color.parseColor(subtitle.get("color")));

        } catch (Exception e) {
        }

        try {
            helpText.setTextColor(Color.parseColor(helper.get("color")));

        } catch (Exception e) {
        }

        try {
            cancelText.setTextColor(Color.parseColor(cancel.get("color")));

        } catch (Exception e) {
        }


        //Set text
        try {
            titleText.setText(title.get("text"));

        } catch (Exception e) {
        }

        try {
            subtitleText.setText(subtitle.get("text"));

        } catch (Exception e) {
        }

        try {
            helpText.setText(helper.get("text"));

        } catch (Exception e) {
        }

        try {
            // With empty text the cancel label becomes GONE and takes no space. It is therefore
            // hidden by default unless "layout" supplies cancel text.
            String cancelString = cancel.get("text");
            if (cancelString.equals("")) {
                cancelText.setVisibility(View.GONE);
            } else {
                cancelText.setVisibility(View.VISIBLE);
                cancelText.setText(cancelString);
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle event is forwarded to capture so that it can resume, pause or release the
        // camera along with the activity.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving capture's state lets initializeFromIntent restore it when the activity is
        // recreated.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance to handle a key. Only keys it does not consume go
        // to the default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) ||
                super.onKeyDown(keyCode, event);
    }

    public void changeMaskColor(View view) {
        Random rnd = new Random();
        int color = Color.argb(100, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    /**
     * Takes a View so that it can act as a click handler, and ends the screen the same way the
     * back key does.
     */
    public void onCancel(View view) {
        onBackPressed();
    }
}
