/*
 * Opens a Facebook session when the login button is tapped and, once it is open, posts its access
 * token to auth/login. A JSON reply with result "true" opens the main screen and finishes this
 * activity, so Back does not return to it. Any other reply, a body that is not JSON, or an HTTP
 * failure shows the same network error toast. onActivityResult passes the Facebook login dialog's
 * result to the active session, which is how the status callback gets to see an opened session.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Logs in through Facebook, then hands the access token to the server, whose session
 * cookie the other screens send from the persistent cookie store.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Button login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(LoginActivity.this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// The callback runs on every session state change, including failures;
						// only an opened session has a token to send.
						if (session.isOpened()) {
							loginOnServer(session.getAccessToken());
						}
					}
				});
			}
		});
	}

	private void loginOnServer(String token) {
		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		// Cookies the server sets on this response are kept in app storage, where the stores that
		// other screens build from the application context can read them.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getApplicationContext());
		client.setCookieStore(myCookieStore);

		RequestParams params = new RequestParams();
		params.put("token", token);
		client.post(this, GlobalVars.getUrl()+"auth/login", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.getString("result").equals("true")) {
						startActivity(new Intent(LoginActivity.this, MainScreenActivity.class));
						finish();
						// This return is the only path that skips the error toast below.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showNetworkError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				showNetworkError();
			}
		});
	}

	private void showNetworkError() {
		Toast.makeText(this, "Network Error! Please try again!", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
