/*
 * Posts the contact's id_user to messages/get_messages. When the reply's result is "true", each
 * element of its messages array becomes a MessageRow with that id, the element's filename and the
 * turn from the Intent. The adapter is set only once all rows are built; any other reply leaves
 * the list with no adapter.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the photos exchanged with one contact. HistoryFragment passes the contact's id_user and
 * turn as CharSequence extras.
 */
public class MessagesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		final ListView listView = (ListView) findViewById(R.id.messages_list);
		// getCharSequenceExtra returns null for an absent extra, so toString throws; both extras
		// must be present.
		final String id_user = getIntent().getCharSequenceExtra("id_user").toString();
		final String turn = getIntent().getCharSequenceExtra("turn").toString();

		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getApplicationContext());
		client.setCookieStore(myCookieStore);

		RequestParams params = new RequestParams();
		params.put("id_user", id_user);
		// No onFailure override here: a network error leaves the list empty and shows no message.
		client.post(this, GlobalVars.getUrl()+"messages/get_messages", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.getString("result").equals("true")) {
						List<MessageRow> messageRows = new ArrayList<MessageRow>();
						JSONArray arrayMessages = jObject.getJSONArray("messages");
						for (int i = 0; i < arrayMessages.length(); i++) {
							// Every row gets the same turn, the one passed in the Intent, not a
							// value per message.
							messageRows.add(new MessageRow(id_user, arrayMessages.getJSONObject(i).getString("filename"), turn));
						}
						listView.setAdapter(new CustomAdapterMessagesView(MessagesActivity.this, R.layout.message_row, messageRows));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
