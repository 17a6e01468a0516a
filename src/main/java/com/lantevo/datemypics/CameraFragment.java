/*
 * Lets the user take a photo with the camera app and posts it to the server's photos/send endpoint
 * with the last GPS fix and any pending reply id. The button click points the camera at
 * getPhotoFile and sets the take-photo flag in GlobalVars. onActivityResult then builds the
 * multipart request, clears the reply id and that flag, and posts. When the server answers with
 * result "true", receivePhoto downloads the matched photo, caches it as rec.jpg beside photo.jpg,
 * copies the sender's details into GlobalVars and opens GetPhotoActivity.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Page 1 of the main screen. The photo taken is sent with this device's position and the reply
 * id; the photo that the server hands back is cached as DMP/rec.jpg and shown by GetPhotoActivity.
 */
public class CameraFragment extends Fragment {

	/**
	 * Request code checked in onActivityResult; any other code, or a capture that did not return
	 * RESULT_OK, is ignored.
	 */
	static final int TAKE_PHOTO = 3;

	public static CameraFragment newInstance() {
		return new CameraFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_camera, container, false);
		Button take_photo_btn = (Button) v.findViewById(R.id.take_photo_btn);
		take_photo_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to DMP/photo.jpg, which is
				// why onActivityResult reads that file and never looks at the result Intent's
				// data.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile()));
				GlobalVars.setTakePhoto(true);
				startActivityForResult(cameraIntent, TAKE_PHOTO);
			}
		});
		return v;
	}

	// The camera writes the photo here; the server's answer is cached beside it as rec.jpg.
	static File getPhotoFile() {
		// mkdirs runs on every lookup so the folder exists before the camera or receivePhoto
		// writes into it; if the folder is already there it just returns false.
		File dmp = new File(Environment.getExternalStorageDirectory()+File.separator+"DMP");
		dmp.mkdirs();
		return new File(dmp, "photo.jpg");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TAKE_PHOTO || resultCode != Activity.RESULT_OK) {
			return;
		}

		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider's cached fix is read and no update is requested; when it is null,
		// whatever coordinates GlobalVars already holds are sent.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			GlobalVars.setLatitude(location.getLatitude());
			GlobalVars.setLongitude(location.getLongitude());
		}

		// Ports 80 for HTTP and 443 for HTTPS; the persistent cookie store sends back the session
		// cookie that the login request stored.
		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity().getApplicationContext());
		client.setCookieStore(myCookieStore);

		RequestParams params = new RequestParams();
		try {
			// RequestParams.put(File) throws when photo.jpg is missing; the upload is then dropped
			// before the reply id is cleared, so the next photo still goes as a reply to the same
			// user.
			params.put("photo", getPhotoFile());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		params.put("latitude", String.valueOf(GlobalVars.getLatitude()));
		params.put("longitude", String.valueOf(GlobalVars.getLongitude()));
		String id_reply = GlobalVars.getReplyId();
		// With no pending reply, "0" is sent as id_reply.
		params.put("id_reply", id_reply == null ? "0" : id_reply);
		// A reply is sent once; the next photo goes to whoever the server picks.
		GlobalVars.setReplyId(null);
		// The flag is cleared as soon as the request is built, before the server answers.
		GlobalVars.setTakePhoto(false);

		// Captured now because the callbacks run later, when getActivity() may already return null
		// after the fragment is detached.
		final Context context = getActivity();
		client.post(context, GlobalVars.getUrl()+"photos/send", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					// Any other result value only shows the "Photo sent!" toast, and nothing is
					// downloaded.
					if (jObject.getString("result").equals("true")) {
						receivePhoto(context, jObject);
					} else {
						Toast.makeText(context, "Photo sent!", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Toast.makeText(context, "Network Error! Please try again!", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fetches messages/<filename>.jpg using the filename from the send response. The sender's
	 * id_user, latitude, longitude and turn are then read from that same response object. A
	 * missing filename throws a JSONException, which the caller's catch handles.
	 */
	private void receivePhoto(final Context context, final JSONObject received) throws JSONException {
		final String filename = received.getString("filename");
		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		client.get(context, GlobalVars.getUrl()+"messages/"+filename+".jpg", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] photo) {
				try {
					// An IOException while writing rec.jpg skips every GlobalVars setter below, so
					// nothing is published and GetPhotoActivity is not opened.
					FileOutputStream fos = new FileOutputStream(new File(getPhotoFile().getParentFile(), "rec.jpg"));
					fos.write(photo);
					fos.close();

					GlobalVars.setReceivedPhoto(photo);
					GlobalVars.setReceivedPicture(filename);
					GlobalVars.setReceivedUserid(received.getString("id_user"));
					GlobalVars.setReceivedLatitude(received.getString("latitude"));
					GlobalVars.setReceivedLongitude(received.getString("longitude"));
					GlobalVars.setTurn(received.getString("turn"));
					// context is the Activity captured before the upload, so this starts the
					// screen in that Activity's task.
					context.startActivity(new Intent(context, GetPhotoActivity.class));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
