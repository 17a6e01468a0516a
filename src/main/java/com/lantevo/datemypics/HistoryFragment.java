/*
 * Shows the user's conversation history as a pull-to-refresh list built from the server's
 * messages/history JSON, and lets the user open or delete a contact. onCreateView inflates the
 * layout, sends the first GET and sets three listeners. A tap opens MessagesActivity with the
 * row's id_user and turn, and a long press asks for confirmation and posts the id to
 * messages/delete_history. A pull repeats the GET. The list view, the refreshed rows and the id
 * awaiting deletion are static, so every instance of this fragment shares them, and each request
 * builds its own client with a PersistentCookieStore.
 */
package com.lantevo.datemypics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import eu.erikw.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {
	 /**
	  * Each onCreateView replaces this with the newly inflated list, and the delete and refresh
	  * callbacks use whichever view was set last.
	  */
	 static PullToRefreshListView listView;
	 /**
	  * Only pull-to-refresh fills this, and a refresh that answers "false" sets it to null;
	  * onFinish binds it when it is not null. The first load uses its own local list and leaves
	  * this field as it was.
	  */
	 static List<HistoryRow> historyRows;
	 /**
	  * Holds the id from the latest long press. The confirm handler reads it when it runs; the
	  * delete response uses the id that was confirmed.
	  */
	 static String id_user_delete;

	public static HistoryFragment newInstance() {
		HistoryFragment f= new HistoryFragment();
        return f;
	}
 
	/**
	 * Returns the inflated view right after starting the first history request, so the list stays
	 * empty until that answer arrives; the listeners below are set at once and apply to the rows
	 * bound later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history, container, false);
		listView = (PullToRefreshListView) v.findViewById(R.id.listViewDemo);
		listView.setLongClickable(true);
		
		// The client uses ports 80 and 443 for http and https, and the persistent store sends the
		// cookies kept from earlier responses with this request.
		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity().getApplicationContext());
		client.setCookieStore(myCookieStore);
		client.get(getActivity(), GlobalVars.getUrl()+"messages/history", new AsyncHttpResponseHandler() {
			     
			
		    @Override
		    public void onSuccess(String response) {
		        // called when response HTTP status is "200 OK"
				// The screen was left before the answer came: there is nothing to show it on.
				if (getActivity() == null) {
					return;
				}
				try {
					// The answer must be a JSON object with a string "result"; if the body is not
					// JSON or the key is missing, the JSONException below is caught and nothing on
					// screen changes.
					JSONObject jObject = new JSONObject(response);
					String resultString = jObject.getString("result");
							
					// "false" means there are no contacts, and the placeholder image is shown.
					// Any other value leaves the list untouched.
					if(resultString.equals("false")){
						ImageView noHist = (ImageView) getActivity().findViewById(R.id.noHistoryImage);
						noHist.setVisibility(View.VISIBLE);
					}
					else if(resultString.equals("true")){
						List<HistoryRow> historyRows = new ArrayList<HistoryRow>();
						
						JSONArray arrayContacts = jObject.getJSONArray("contacts");
						// Each contact needs all five string fields; one missing field throws, and
						// no rows are shown because the adapter is set only after the loop ends.
						for(int i=0;i<arrayContacts.length();i++){
						JSONObject row = arrayContacts.getJSONObject(i);
		                    String name = row.getString("name");
		                    String date = row.getString("date");
		                    String id_user = row.getString("id_user");
		                    String pic_edit = row.getString("pic_edit");
		                    String turn = row.getString("turn");
		                    
		                	historyRows.add(new HistoryRow(name,date,id_user,pic_edit,turn));
		                }
						if (historyRows != null){
							CustomAdapterHistoryView adapter = new CustomAdapterHistoryView(getActivity(), R.layout.history_row, historyRows);
							listView.setAdapter(adapter);
							}
						return;
					}
		                
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		    
				
		    }
		    
		});	
		
		// A long press stores the row's id and opens a Yes/No dialog; returning true consumes the
		// press, so the tap listener does not also fire.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
		        TextView id_user = (TextView)view.findViewById(R.id.id_user);
		    	id_user_delete = id_user.getText().toString();
		    	
		    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        switch (which){
		    	        case DialogInterface.BUTTON_POSITIVE:
		    	            //Yes button clicked
		    	        	final String id_user_deleted = id_user_delete;
		    	        	// parent and position are final captures from this long press, so this
		    	        	// is the pressed row, and it is removed from the adapter once the
		    	        	// server answers with success.
		    	        	final HistoryRow row_deleted = (HistoryRow) parent.getItemAtPosition(position);
		    	        	AsyncHttpClient client = new AsyncHttpClient(80, 443);
		    				RequestParams params = new RequestParams();
		    				params.put("user_to_delete", id_user_delete);

		    				PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
		    				client.setCookieStore(myCookieStore);
		    				// Posts the id as a form parameter; the local cleanup waits for a
		    				// success answer, so a failed post leaves both the files and the row
		    				// in place.
		    				client.post(getActivity(), GlobalVars.getUrl()+"messages/delete_history", params, new AsyncHttpResponseHandler() {
		    					@Override
		    					public void onSuccess(String response){		
		    							// Removes the deleted contact's cached pictures from the
		    							// DMP folder on external storage; listFiles returns null
		    							// when the folder is missing or unreadable, hence the
		    							// check.
		    							File sdDir = Environment.getExternalStorageDirectory();
		    							File imagesDir=new File(sdDir+File.separator+"DMP");
		    							File[] files = imagesDir.listFiles();
		    							if (files != null) {
		    							 for(File f:files){//Go through the list of files
		    								 // The trailing underscore keeps ids apart: for id 42
		    								 // this deletes 42_a but not 420_a.
		    								 if(f.getName().startsWith(id_user_deleted+"_")){
		    									f.delete(); 
		    								 }
		    							 }
		    							}
		    							 // The deleted contact leaves the list at once.
		    							 ((CustomAdapterHistoryView) parent.getAdapter()).remove(row_deleted);
		    							 listView.invalidateViews();
		    					}
		    					
		    					@Override
		   					    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		   				            // Logs the header array reference and asks the user to retry;
		   				            // the dialog is already closed, so a retry takes a new long
		   				            // press.
		   				            super.onFailure(statusCode, headers, responseBody, error);
		   				            System.out.println(headers);
		   				            Toast.makeText(getActivity(), "Network Error! Please try again!", Toast.LENGTH_LONG).show();
		   				        }
		    				});
		    				    	            
		    	        	break;

		    	        case DialogInterface.BUTTON_NEGATIVE:
		    	            //No button clicked
		    	            break;
		    	        }
		    	    }
		    	};

		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setMessage("Delete History. Are you sure?").setPositiveButton("Yes", dialogClickListener)
		    	    .setNegativeButton("No", dialogClickListener).show();
		    	
		    	return true;
		    }
		});
		
		// A tap opens the conversation with this contact, reading id_user and turn from the row's
		// TextViews rather than from the adapter item.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	TextView id_user = (TextView)view.findViewById(R.id.id_user);
		        TextView turn = (TextView) view.findViewById(R.id.turn);
		        
		        Intent intentToMessages = new Intent(getActivity(), MessagesActivity.class);
		    	// getText returns a CharSequence, so both extras are stored as CharSequence, not
		    	// String.
		    	intentToMessages.putExtra("id_user",id_user.getText());
		    	intentToMessages.putExtra("turn",turn.getText());
		    	startActivity(intentToMessages);
		    }
		 });
		
		// A pull reloads the history into the static historyRows, and onFinish rebinds the list;
		// the placeholder image from the first load is not touched here.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		
		    public void onRefresh() {
		    		AsyncHttpClient client = new AsyncHttpClient(80, 443);
		    		PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity().getApplicationContext());
		    		client.setCookieStore(myCookieStore);
		    		client.get(getActivity(), GlobalVars.getUrl()+"messages/history", new AsyncHttpResponseHandler() {
		    			     		    	
		    		    @Override
		    		    public void onSuccess(String response) {
		    		        // called when response HTTP status is "200 OK"
		    				try {
		    					JSONObject jObject = new JSONObject(response);
		    					String resultString = jObject.getString("result");
		    							
		    					if(resultString.equals("false")){
		    						System.out.println("non ci sono messaggi");
		    						// No history left: the old rows go, and onFinish shows the toast.
		    						historyRows = null;
		    						listView.setAdapter(null);
		    					}
		    					else if(resultString.equals("true")){
		    						// The field is assigned before parsing, so if a contact lacks
		    						// a field the rows read so far stay in historyRows, and
		    						// onFinish binds that partial list.
		    						historyRows = new ArrayList<HistoryRow>();
		    						
		    						JSONArray arrayContacts = jObject.getJSONArray("contacts");
		    						for(int i=0;i<arrayContacts.length();i++){
		    						JSONObject row = arrayContacts.getJSONObject(i);
		    		                    String name = row.getString("name");
		    		                    String date = row.getString("date");
		    		                    String id_user = row.getString("id_user");
		    		                    String pic_edit = row.getString("pic_edit");
		    		                    String turn = row.getString("turn");
		    		                    
		    		                	historyRows.add(new HistoryRow(name,date,id_user,pic_edit,turn));
		    		                }
		    						
		    					}
		    		                
		    		            } catch (JSONException e) {
		    		                e.printStackTrace();
		    		            }
		    		    }

		    		    // onFinish runs after both success and failure. On failure the last list
		    		    // built by a refresh is bound again. If no refresh has produced a list
		    		    // yet, or the last one found no history, the toast is shown.
		    		    @Override
		    		    public void onFinish() {
		    		    	// Stops when the fragment has left its activity, because both the
		    		    	// adapter and the toast need a context.
		    		    	if (getActivity() == null) {
		    		    		return;
		    		    	}
		    		    	if (historyRows != null){
		    			    		super.onFinish();
		    				    	CustomAdapterHistoryView adapter = new CustomAdapterHistoryView(getActivity(), R.layout.history_row, historyRows);
		    				    	listView.setAdapter(adapter);
		    				    	}else{
				    					CharSequence text = "Sorry, you don't have an History!";
				    			        int duration = Toast.LENGTH_LONG;

				    			        Toast toast = Toast.makeText(getActivity(), text, duration);
				    			        toast.show();
				    				}
				    		    	
				    		   
		    		    }
		    		});
		    		
		            // Runs right after the request is queued, so the refresh header closes before
		            // the answer arrives.
		            listView.onRefreshComplete();
		        }
		   });
		
		return v;
	}
 
	
	
}
