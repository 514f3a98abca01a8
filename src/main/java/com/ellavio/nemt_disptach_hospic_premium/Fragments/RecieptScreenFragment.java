/*
 * Uploads a photographed receipt and the amount the driver entered. The photo button starts the
 * camera through the activity. The thumbnail that comes back in onActivityResult is stored in
 * recieptBitmap and shown in the preview. The upload button checks the photo first, then the
 * amount, and doPostReciept sends both as JPEG Base64 plus text. The form is reset only when the
 * server reports success.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The receipt page: a photo of a receipt and its amount, uploaded to dispatch. The camera is started
 * from the activity with request code 0, and MainFragmentActivity hands that result on to this page.
 */
public class RecieptScreenFragment extends Fragment {

    /**
     * Shows the latest photo, or the placeholder again after a successful upload.
     */
    private ImageView recieptImageView;
    private EditText recieptAmountET;
    /**
     * Null until a photo arrives and again after a successful upload; the upload button tests it.
     */
    private Bitmap recieptBitmap;
    /**
     * Created here so the non-null check in onStart passes; onStart replaces it with the dialog it
     * shows.
     */
    private ProgressDialog progress;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reciept_screen, container, false);
        recieptImageView = rootView.findViewById(R.id.recieptImageView);
        recieptAmountET = rootView.findViewById(R.id.recieptAmountET);
        Button takePhotoButton = rootView.findViewById(R.id.takePhotoButton);
        Button uploadRecieptButton = rootView.findViewById(R.id.uploadRecieptButton);
        progress = new ProgressDialog(getActivity());

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
            }
        });
        uploadRecieptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is trimmed, so an entry of only spaces counts as empty.
                String amount = recieptAmountET.getText().toString().trim();
                // The photo is checked before the amount, so with neither present only the photo
                // message appears.
                if (recieptBitmap == null) {
                    Toast.makeText(getActivity(), "Take a photo of the receipt first", Toast.LENGTH_LONG).show();
                } else if (amount.isEmpty()) {
                    Toast.makeText(getActivity(), "Enter the receipt amount", Toast.LENGTH_LONG).show();
                } else {
                    doPostReciept(amount);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output file the camera returns a small bitmap under "data".
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            // The extra under "data" is the bitmap; it replaces any earlier photo, even one not
            // yet uploaded.
            recieptBitmap = (Bitmap) data.getExtras().get("data");
            recieptImageView.setImageBitmap(recieptBitmap);
        }
    }

    /**
     * The caller must make sure recieptBitmap is not null; the upload button checks this before
     * calling.
     */
    public void doPostReciept(String amount) {
        asHclient = new AsyncHttpClient();
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // JPEG at quality 90.
        recieptBitmap.compress(Bitmap.CompressFormat.JPEG, 90, photo);
        RequestParams params = new RequestParams();
        params.put("action", "upload_receipt");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("amount", amount);
        // NO_WRAP keeps the Base64 text on one line.
        params.put("receipt", Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP));
        asHclient.post("https://" + userDataSingleton.domain + "/android/driver_schedule.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (progress != null && !progress.isShowing())
                    progress = ProgressDialog.show(getActivity(), "Uploading Receipt", "Please wait...", true, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    if (new JSONObject(response).getString("status").equalsIgnoreCase("true")) {
                        Toast.makeText(getActivity(), "Receipt uploaded.", Toast.LENGTH_LONG).show();
                        // Clearing the bitmap means the next upload needs a new photo.
                        recieptBitmap = null;
                        recieptImageView.setImageResource(R.drawable.reciept_placeholder);
                        recieptAmountET.setText("");
                    } else {
                        // The photo and amount are kept, so the user can try again.
                        Toast.makeText(getActivity(), "Receipt not uploaded.Try again!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed is only logged; the form stays filled.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // getActivity is null once the fragment is detached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                if (progress.isShowing())
                    progress.dismiss();
            }
        });
    }
}
