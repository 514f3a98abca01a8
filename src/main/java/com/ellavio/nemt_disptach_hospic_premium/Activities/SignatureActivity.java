/*
 * Collects a finger-drawn signature and posts it to the trip's server as a Base64 PNG. onCreate
 * reads the trip extras and puts a SignatureView into the layout frame. The save button runs
 * doPostSignature only once the pad holds at least one dragged stroke. doPostSignature renders the
 * view into a bitmap, sends it with the driver and trip ids, and closes the screen once the server
 * reports success.
 */
package com.ellavio.nemt_disptach_hospic_premium.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Takes the patient's signature after a pickup and uploads it as a PNG for the trip given in the
 * extras DriverId, DomainUrl and TripId.
 */
public class SignatureActivity extends Activity {

    /**
     * Drawing pad created in onCreate; it is both checked for emptiness and rendered into the
     * uploaded image.
     */
    private SignatureView signatureView;
    /**
     * Created in onCreate so the non-null check in onStart passes; onStart replaces it with the
     * dialog it shows.
     */
    private ProgressDialog progress;
    /**
     * Read once from the launching intent; nothing here checks them, so a missing extra is sent as
     * null or becomes part of the URL.
     */
    private String DriverId, DomainUrl, TripId;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws because the window's features can no
        // longer change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);
        DriverId = getIntent().getStringExtra("DriverId");
        DomainUrl = getIntent().getStringExtra("DomainUrl");
        TripId = getIntent().getStringExtra("TripId");
        progress = new ProgressDialog(this);

        // The pad is built in code and added to the layout's frame, so its size is the frame's
        // size.
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signaturePadFrame)).addView(signatureView);

        findViewById(R.id.clearSignatureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        findViewById(R.id.saveSignatureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An untouched pad, a cleared pad, or one that has only been tapped all count as
                // empty.
                if (signatureView.isEmpty()) {
                    Toast.makeText(SignatureActivity.this, "Please take the patient's signature first", Toast.LENGTH_LONG).show();
                } else {
                    doPostSignature();
                }
            }
        });
    }

    public void doPostSignature() {
        // Each upload gets a new client.
        asHclient = new AsyncHttpClient();
        // The bitmap matches the view's on-screen size, so the whole pad is captured.
        Bitmap bitmap = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
        // draw paints the white background as well as the strokes, so the PNG is opaque.
        signatureView.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestParams params = new RequestParams();
        params.put("action", "upload_signature");
        params.put("driverID", DriverId);
        params.put("tripID", TripId);
        // NO_WRAP keeps the Base64 text on one line, with no newlines in the form field.
        params.put("signature", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        asHclient.post("https://" + DomainUrl + "/android/driver_schedule.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The dialog is indeterminate and cannot be cancelled, so the user waits until
                // onFinish dismisses it.
                if (progress != null && !progress.isShowing())
                    progress = ProgressDialog.show(SignatureActivity.this, "Saving Signature", "Please wait...", true, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    // "true" is compared ignoring case, so "TRUE" also counts as saved.
                    if (new JSONObject(response).getString("status").equalsIgnoreCase("true")) {
                        Toast.makeText(SignatureActivity.this, "Signature saved.", Toast.LENGTH_LONG).show();
                        // Closing the activity returns to the screen that launched it.
                        finish();
                    } else {
                        // The pad keeps its strokes, so the user can press save again.
                        Toast.makeText(SignatureActivity.this, "Signature not saved.Try again!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or has no "status", is only logged; no message is
                    // shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Uses the application context because the response can arrive after the activity
                // has gone.
                Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                if (progress.isShowing())
                    progress.dismiss();
            }
        });
    }

    /**
     * A white pad that draws the finger's strokes in black.
     */
    static class SignatureView extends View {
        /**
         * Every stroke is added to this one path, so the path holds the whole signature until
         * clear resets it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Becomes false only on a drag, not on a tap.
         */
        private boolean empty = true;

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath at the finger without drawing. ACTION_MOVE draws a
            // line to the new point. Other actions, such as ACTION_UP, only trigger a redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            // Returning true claims the gesture; without it the view would not receive the MOVE
            // events that follow DOWN.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // super.onDraw runs first; the white background comes from setBackgroundColor, and the
            // path is drawn on top of it.
            canvas.drawPath(path, paint);
        }
    }
}
