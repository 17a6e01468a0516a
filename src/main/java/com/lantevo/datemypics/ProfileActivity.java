/*
 * Posts the sender id held in GlobalVars to user/get_profile and, when the reply's result is
 * "true", fills the name, description and picture views. The views are final locals so the
 * callback, which runs after onCreate returns, can fill them. The picture string goes through
 * SettingsFragment.decodeBase64 and ImageHelper's rounding before it is shown.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the profile of the user who sent the received photo (GlobalVars.receivedUserid()).
 */
public class ProfileActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		final TextView name_profile = (TextView) findViewById(R.id.name_profile);
		final TextView description_profile = (TextView) findViewById(R.id.description_profile);
		final ImageView photo_profile = (ImageView) findViewById(R.id.photo_profile);

		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getApplicationContext());
		client.setCookieStore(myCookieStore);

		RequestParams params = new RequestParams();
		// The id comes from GlobalVars, where CameraFragment.receivePhoto stores the id_user of
		// the latest received photo.
		params.put("id_user", GlobalVars.receivedUserid());
		client.post(this, GlobalVars.getUrl()+"user/get_profile", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.getString("result").equals("true")) {
						name_profile.setText(jObject.getString("name"));
						description_profile.setText(jObject.getString("description"));
						String photo = jObject.getString("photo_profile");
						// An empty photo_profile string leaves the image view as the layout set
						// it.
						if (!photo.equals("")) {
							// A radius of 500 turns any picture up to 1000 pixels on a side into a
							// circle or an oval.
							photo_profile.setImageBitmap(ImageHelper.getRoundedCornerBitmap(SettingsFragment.decodeBase64(photo), 500));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
