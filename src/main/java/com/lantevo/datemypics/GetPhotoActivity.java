/*
 * Shows a received photo already saved as DMP/rec.jpg on external storage, turned upright by its
 * EXIF orientation, with buttons to reply, open the map, view the profile or report abuse. The
 * activity only hosts the fragment; the fragment decodes the file, rotates it, wires the buttons
 * and reads the turn, received user id and received picture name from GlobalVars, so those must be
 * set before this screen opens. The picture itself comes from disk; only the abuse report makes a
 * network request.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.io.File;

public class GetPhotoActivity extends Activity {
	/**
	 * Static, so the bytes copied from GlobalVars in onCreate are shared by every instance of this
	 * activity; the fragment shows the file on disk, not these bytes.
	 */
	static byte[] photoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photo);
		photoData = GlobalVars.receivedPhoto();

		// On recreation the fragment manager restores the fragment itself, so adding it only on a
		// fresh start keeps one copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment())
			.commit();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		Button reply_btn_getPhoto;
		Button map_getPhoto;
		Button report_abuse_getPhoto;
		Button profile_getPhoto;
		Button sendPhoto,cancelPhoto;
		ImageView getPhotoView;
		/**
		 * Degrees from the last getCameraPhotoOrientation call: 0, 90, 180 or 270.
		 */
		int rotate;
		/**
		 * A field so the HTTP callbacks can dismiss the dialog shown before the request.
		 */
		ProgressDialog progress;

		//Load image
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_get_photo,container, false);

			//Get the image and set the view
			File sdDir = null,sdFile=null;
			String completePath;
			sdDir = Environment.getExternalStorageDirectory();
			completePath= sdDir+File.separator+"DMP"+File.separator+"rec.jpg";
			sdFile= new File(completePath);

			//Get image and set properties of the view
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel and drops alpha, so a 4000x3000 photo needs 24 MB
			// instead of 48 MB with ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bmp = BitmapFactory.decodeFile(completePath, options);

			rotate=getCameraPhotoOrientation(sdFile.getAbsolutePath());

			Matrix matrix= new Matrix();
			matrix.postRotate(rotate);

			if (bmp !=null){		
				// Example: a 4000x3000 landscape tagged ROTATE_90 comes out as a 3000x4000
				// portrait; true smooths the rotated pixels with filtering.
				Bitmap rotatedBMP = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);

				getPhotoView=(ImageView)rootView.findViewById(R.id.getPhotoView);
				getPhotoView.setImageBitmap(rotatedBMP);

				//Add listeners on buttons
				addListenerOnButton(rootView); 

				//Disable button reply in case is only show mode.
				if(GlobalVars.getTurn().equals("0")){      			
					// reply_btn_getPhoto is only assigned inside addListenerOnButton, so that call
					// must stay ahead of this check. A turn of "0" means show-only: the button is
					// disabled and its background is darkened by multiplying with grey.
					reply_btn_getPhoto.setEnabled(false);
					reply_btn_getPhoto.getBackground().setColorFilter(Color.parseColor("#B7B2B0"), PorterDuff.Mode.MULTIPLY);
				}else {
					// Multiplying by white leaves every channel unchanged, and setting it replaces
					// any earlier grey filter.
					reply_btn_getPhoto.setEnabled(true);
					reply_btn_getPhoto.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
				}

				//Error
			}else{
				// When the file is missing or not an image, only this toast appears;
				// addListenerOnButton is never called, so the buttons get no listeners.
				Toast toast = Toast.makeText(getActivity(), "Network Error! Please try again!", Toast.LENGTH_LONG);
				toast.show();
			}

			return rootView;
		}

		//Listener buttons
		public void addListenerOnButton(View rootView) {
			//get the button view
			reply_btn_getPhoto=(Button)rootView.findViewById(R.id.reply_btn_getPhoto);
			map_getPhoto=(Button)rootView.findViewById(R.id.map_getPhoto);
			report_abuse_getPhoto=(Button)rootView.findViewById(R.id.report_abuse_getPhoto);
			profile_getPhoto=(Button)rootView.findViewById(R.id.profile_getPhoto);     

			//Reply button
			reply_btn_getPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The sender's id is stored as the reply id in GlobalVars before the main
					// screen starts.
					Log.i("GetPhotoActivity","Reply");
					//User want to reply
					GlobalVars.setReplyId(GlobalVars.receivedUserid());//save reply userid
					// Go to mainscreen
					Intent intentToMainScreen = new Intent(v.getContext(),MainScreenActivity.class);
					v.getContext().startActivity(intentToMainScreen);
				}
			});

			//Map button
			map_getPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("GetPhotoActivity","Map");
					// go to map
					Intent intentToMap = new Intent(getActivity(),MapActivity.class);
					startActivity(intentToMap);
				}
			});

			//ReportAbuse button (with alert)
			report_abuse_getPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("GetPhotoActivity","ReportAbuse");

					//Dialog with the user
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only Yes sends the report; No does nothing and the dialog closes on
							// its own.
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								progress = new ProgressDialog(getActivity());
								progress.setTitle("Loading");
								progress.setMessage("Please Wait...");
								progress.show();

								// Plain HTTP goes to port 80 and HTTPS to 443; false leaves the
								// library's NoHttpResponseException workaround off.
								AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
								RequestParams params = new RequestParams();
								params.put("filename", GlobalVars.getReceivedPicture());
								//Store cookies
								PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
								client.setCookieStore(myCookieStore);
								client.post(getActivity(),GlobalVars.getUrl()+"photos/report_abuse", params, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(String response) {
										//stop iconprogress
										System.out.println(response);
										// Success and failure alike only print and close the
										// progress dialog.
										progress.dismiss();
									}

									@Override
									public void onFailure(int errorNo, Header[] headers, byte[] errorResponse, Throwable error){
										super.onFailure(errorNo, headers, errorResponse, error);
										System.out.println(headers);
										progress.dismiss();
									}
								});
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							}
						}
					};
					//Show dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Report Abuse. Are you sure?").setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
				}
			});

			//Profile button
			profile_getPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("GetPhotoActivity","Profile Btn");
					// go to profile
					Intent intentToProfile = new Intent(getActivity(),ProfileActivity.class);
					startActivity(intentToProfile);
				}
			});

		}

		// Find the Angle of rotation 
		public int getCameraPhotoOrientation(String imagePath) {  
			// Reset first, so an exception while reading EXIF leaves 0 and the photo is shown as
			// stored.
			rotate=0;
			try {
				File imageFile = new File(imagePath);
				int orientation = ExifInterface.ORIENTATION_NORMAL;
				ExifInterface exif = new ExifInterface(
						imageFile.getAbsolutePath());
				orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				// Normal, undefined, and the flipped or transposed orientations all land here and
				// get no rotation.
				default:
					rotate = 0;
					break;
				}  
				Log.i("RotateImage", "Exif orientation: " + orientation); 
				Log.i("RotateImage", "Rotate value: " + rotate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rotate;  
		}  
	}

}
