/*
 * Shows and edits the user's dating preferences, name, description and profile picture, which are
 * kept in the "userdata" SharedPreferences, and lets the user save them to the server or log out.
 * onCreateView reads the stored string flags into int fields and fills the views, then
 * addListenerOnButton wires every control; each toggle flips its field and commits it straight
 * back to the preferences. The confirm button builds its upload from the preferences rather than
 * from the fields. A profile picture flows from the gallery pick through performCrop into
 * onActivityResult, where it is stored as Base64 JPEG under "imageProfile". That stored image is
 * decoded again on the next onCreateView and on confirm.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

public class SettingsFragment extends Fragment{

	  
	  /**
	   * Each holds 0 or 1 mirroring the string preference of the same key; for the three gender
	   * pairs, 0 highlights the male button and any other value highlights the female one.
	   */
	  int iam, iwts, iwtbs, faces, no_filter;
	  String name, description;
	  
	  /**
	   * Request codes passed to startActivityForResult and matched by the switch in
	   * onActivityResult.
	   */
	  static final int RESULT_LOAD_IMAGE = 1;
	  final int PIC_CROP = 2;
	  
	  Button i_am_male, i_am_female, i_want_to_see_male, i_want_to_see_female, i_want_to_be_seen_male, i_want_to_be_seen_female, confirm_settings_btn, logout_settings_btn, image_profile_btn;  
	  
	  CheckBox faces_check, no_filter_check;
	  
	  Context context;
	  
	  /**
	   * Opened once in onCreateView and shared by all listeners; every handler commits
	   * immediately, so the preferences file always reflects the last tap.
	   */
	  SharedPreferences userdata;
	  
	  SharedPreferences.Editor editor;
	  
	  /**
	   * Crop output file created by performCrop and deleted once the crop result is handled.
	   */
	  File tempFile;
	  
	  /**
	   * Shared by the logout and confirm flows; each flow replaces it with a new dialog, and the
	   * network callbacks dismiss whatever dialog the field holds when they run.
	   */
	  ProgressDialog progress;
	  
	  TextView name_text_settings, description_text_settings;
	  
	public static SettingsFragment newInstance(String text) {
		SettingsFragment f = new SettingsFragment();
		
		return f;
	}
	
	

	/**
	 * Loads stored settings into the views. It must look up the checkboxes before
	 * addListenerOnButton, which attaches listeners to them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_settings, container, false);
			// Pans the window instead of resizing it when the keyboard opens, so the focused text
			// field stays visible.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
			//prefs utente
			userdata = getActivity().getSharedPreferences("userdata",getActivity().MODE_PRIVATE);
			
			//editor per scrivere le tue preferenze
			editor = userdata.edit();
			
			// Values are stored as strings, and a missing key falls back to "0". parseInt throws
			// NumberFormatException if a stored value is not an integer.
			iam =  Integer.parseInt(userdata.getString("iam","0"));
			iwts = Integer.parseInt(userdata.getString("iwts","0"));
			iwtbs = Integer.parseInt(userdata.getString("iwtbs","0"));
			faces = Integer.parseInt(userdata.getString("faces","0"));
			no_filter = Integer.parseInt(userdata.getString("no_filter","0"));
			
			// A missing name or description shows up in the field as the literal text "0".
			name = userdata.getString("name", "0");
			description = userdata.getString("description", "0");
			
			
			name_text_settings = (TextView) v.findViewById(R.id.name_text_settings); 
			name_text_settings.setText(name);
			
			
			description_text_settings = (TextView) v.findViewById(R.id.description_text_settings); 
			description_text_settings.setText(description);
			
			
			// Any nonzero stored value checks the box; only 0 leaves it clear.
			faces_check = (CheckBox) v.findViewById(R.id.only_faces_check); 
			if(faces==0){
				faces_check.setChecked(false);
			} else {
				faces_check.setChecked(true);
			}
			
			
			no_filter_check = (CheckBox) v.findViewById(R.id.no_filters_check); 
			if(no_filter==0){
				no_filter_check.setChecked(false);
			} else {
				no_filter_check.setChecked(true);
			}

			// Must run before the background updates below, because it is what assigns the button
			// fields; calling it later would leave them null.
			addListenerOnButton(v);
			
			// Example: a stored "1" parses to 1, so male_off and female_on are shown.
			if(iam == 0){
				i_am_male.setBackgroundResource(R.drawable.male_on);
				i_am_female.setBackgroundResource(R.drawable.female_off);
			} else {
				i_am_male.setBackgroundResource(R.drawable.male_off);
				i_am_female.setBackgroundResource(R.drawable.female_on);
			}
			
			if(iwts == 0){
				i_want_to_see_male.setBackgroundResource(R.drawable.male_on);
				i_want_to_see_female.setBackgroundResource(R.drawable.female_off);
			} else {
				i_want_to_see_male.setBackgroundResource(R.drawable.male_off);
				i_want_to_see_female.setBackgroundResource(R.drawable.female_on);
			}
			
			if(iwtbs == 0){
				i_want_to_be_seen_male.setBackgroundResource(R.drawable.male_on);
				i_want_to_be_seen_female.setBackgroundResource(R.drawable.female_off);
			} else {
				i_want_to_be_seen_male.setBackgroundResource(R.drawable.male_off);
				i_want_to_be_seen_female.setBackgroundResource(R.drawable.female_on);
			}
			
			//setto immagine profilo se c'è
			String imageProfile = userdata.getString("imageProfile", null);
			// Set by the crop step in onActivityResult and removed by logout's editor.clear().
			if(imageProfile!=null){
				     
				
				Bitmap selectedBitmap = decodeBase64(imageProfile);
				
				BitmapDrawable bdrawable = new BitmapDrawable(getActivity().getResources(), ImageHelper.getRoundedCornerBitmap(selectedBitmap, 500));
				int sdk = Build.VERSION.SDK_INT;
				// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
				// deprecated setBackgroundDrawable.
				if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
				    image_profile_btn.setBackgroundDrawable(bdrawable);
				} else {
					image_profile_btn.setBackground(bdrawable);
				}
			}
		return v;	
	}
	
	

	/**
	 * Assigns the button fields from rootView and attaches all listeners, including those for
	 * faces_check and no_filter_check, which must already be set.
	 */
	public void addListenerOnButton(View rootView) {

		  i_am_male = (Button) rootView.findViewById(R.id.i_am_male);
		  i_am_female = (Button) rootView.findViewById(R.id.i_am_female);
		  i_want_to_see_male = (Button) rootView.findViewById(R.id.i_want_to_see_male);
		  i_want_to_see_female = (Button) rootView.findViewById(R.id.i_want_to_see_female);
		  i_want_to_be_seen_male = (Button) rootView.findViewById(R.id.i_want_to_be_seen_male);
		  i_want_to_be_seen_female = (Button) rootView.findViewById(R.id.i_want_to_be_seen_female);
		  confirm_settings_btn = (Button) rootView.findViewById(R.id.confirm_settings_btn);
		  image_profile_btn = (Button) rootView.findViewById(R.id.image_profile_btn);
		  logout_settings_btn = (Button) rootView.findViewById(R.id.logout_settings_btn);
		  
		 
		  
		  // The male and female buttons of a pair both just flip the shared flag, so tapping the
		  // already-selected button also switches. Example: with iam 0, tapping male sets 1 and
		  // lights female.
		  i_am_male.setOnClickListener(new View.OnClickListener() {
		 
		  @Override
		  public void onClick(View v) {
		 
			  if(iam==0){
				  iam = 1;
			  }
			  else{
				  iam = 0;
			  }
			  
			  if(iam==0){
				  i_am_male.setBackgroundResource(R.drawable.male_on);
				  i_am_female.setBackgroundResource(R.drawable.female_off);
			  } else if(iam==1){
				  i_am_male.setBackgroundResource(R.drawable.male_off);
				  i_am_female.setBackgroundResource(R.drawable.female_on);
			  }
			  
			  

			  
			  // commit writes synchronously, so the confirm handler, which reads from the
			  // preferences, sees this change at once.
			  editor.putString("iam",String.valueOf(iam));
			  editor.commit();
			  
		  }
		 
		  });
		  
		  
		  
		  // Same flip as the male button: with iam 1, tapping female sets 0 and lights male.
		  i_am_female.setOnClickListener(new View.OnClickListener() {
				 
			  @Override
			  public void onClick(View v) {
			 
				  if(iam==0){
					  iam = 1;
				  }
				  else{
					  iam = 0;
				  }
				  
				  if(iam==0){
					  i_am_male.setBackgroundResource(R.drawable.male_on);
					  i_am_female.setBackgroundResource(R.drawable.female_off);
				  } else if(iam==1){
					  i_am_male.setBackgroundResource(R.drawable.male_off);
					  i_am_female.setBackgroundResource(R.drawable.female_on);
				  }
				  
				  

				  
				  editor.putString("iam",String.valueOf(iam));
				  editor.commit();
				  
			  }
			 
			});
		  
		  
		  // Both "want to see" buttons flip iwts and store it under "iwts".
		  i_want_to_see_male.setOnClickListener(new View.OnClickListener() {
				 
			  @Override
			  public void onClick(View v) {
			 
				  if(iwts==0){
					  iwts = 1;
				  }
				  else{
					  iwts = 0;
				  }
				  
				  if(iwts==0){
					  i_want_to_see_male.setBackgroundResource(R.drawable.male_on);
					  i_want_to_see_female.setBackgroundResource(R.drawable.female_off);
				  } else if(iwts==1){
					  i_want_to_see_male.setBackgroundResource(R.drawable.male_off);
					  i_want_to_see_female.setBackgroundResource(R.drawable.female_on);
				  }
				  
				  
				 
				  editor.putString("iwts",String.valueOf(iwts));
				  editor.commit();
				  
			  }
			 
			}); 
		  
		  
		  
		  i_want_to_see_female.setOnClickListener(new View.OnClickListener() {
			 
			  @Override
			  public void onClick(View v) {
			 
				  if(iwts==0){
					  iwts = 1;
				  }
				  else{
					  iwts = 0;
				  }
				  
				  if(iwts==0){
					  i_want_to_see_male.setBackgroundResource(R.drawable.male_on);
					  i_want_to_see_female.setBackgroundResource(R.drawable.female_off);
				  } else if(iwts==1){
					  i_want_to_see_male.setBackgroundResource(R.drawable.male_off);
					  i_want_to_see_female.setBackgroundResource(R.drawable.female_on);
				  }
				  
				  
				 
				  editor.putString("iwts",String.valueOf(iwts));
				  editor.commit();
				  
				  
			  }
			 
			});
		  
		  
		  // Both "want to be seen" buttons flip iwtbs and store it under "iwtbs".
		  i_want_to_be_seen_male.setOnClickListener(new View.OnClickListener() {
				 
			  @Override
			  public void onClick(View v) {
			 
				  if(iwtbs==0){
					  iwtbs = 1;
				  }
				  else{
					  iwtbs = 0;
				  }
				  
				  if(iwtbs==0){
					  i_want_to_be_seen_male.setBackgroundResource(R.drawable.male_on);
					  i_want_to_be_seen_female.setBackgroundResource(R.drawable.female_off);
				  } else if(iwtbs==1){
					  i_want_to_be_seen_male.setBackgroundResource(R.drawable.male_off);
					  i_want_to_be_seen_female.setBackgroundResource(R.drawable.female_on);
				  }
				  
				  
				 
				  editor.putString("iwtbs",String.valueOf(iwtbs));
				  editor.commit();
				  
			  }
			 
			}); 
		  
		  
		  
		  i_want_to_be_seen_female.setOnClickListener(new View.OnClickListener() {
			 
			  @Override
			  public void onClick(View v) {
			 
				  if(iwtbs==0){
					  iwtbs = 1;
				  }
				  else{
					  iwtbs = 0;
				  }
				  
				  if(iwtbs==0){
					  i_want_to_be_seen_male.setBackgroundResource(R.drawable.male_on);
					  i_want_to_be_seen_female.setBackgroundResource(R.drawable.female_off);
				  } else if(iwtbs==1){
					  i_want_to_be_seen_male.setBackgroundResource(R.drawable.male_off);
					  i_want_to_be_seen_female.setBackgroundResource(R.drawable.female_on);
				  }
				  
				  
				 
				  editor.putString("iwtbs",String.valueOf(iwtbs));
				  editor.commit();
				  
				  
			  }
			 
			});
		  
		 
		  
		  // Asks for confirmation before logging out; nothing changes locally unless the server
		  // call succeeds.
		  logout_settings_btn.setOnClickListener(new View.OnClickListener() {
				 
			  @Override
			  public void onClick(View v) {
			 
				  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
						    	 progress = new ProgressDialog(getActivity());
								 progress.setTitle("Loading");
								 progress.setMessage("Wait while loading...");
								 progress.show();
								 
								 // Arguments are the library's no-HTTP-response workaround switch
								 // (off), the HTTP port 80 and the HTTPS port 443.
								 final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
									
								// Up to five retries, ten-second timeout
								 client.setMaxRetriesAndTimeout(5, 10000); 
									
							    // The persistent cookie store sends the saved session cookies with
							    // the logout request.
							    PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity().getApplicationContext());
							    client.setCookieStore(myCookieStore);
							    
							    // Only on success does it wipe all local state: preferences, the
							    // DMP picture folder, the Facebook session, and then the return to
							    // LoginActivity.
							    client.get(getActivity(), GlobalVars.getUrl()+"auth/logout", new AsyncHttpResponseHandler() {
							    	 
								    @Override
								    public void onSuccess(String response) {
								    	System.out.println(response);
								    	progress.dismiss();
										System.out.println("logged_out");
										
										SharedPreferences userdata = getActivity().getSharedPreferences("userdata",getActivity().MODE_PRIVATE);

										//svuoto sharedpref
										SharedPreferences.Editor editor = userdata.edit();
										// Removes every key, including the flags and imageProfile,
										// so a later onCreateView falls back to the "0" defaults.
										editor.clear();
									    editor.commit();
									    
									    //svuoto cartella foto
									    File sdDir = Environment.getExternalStorageDirectory();
										File imagesDir = new File(sdDir + File.separator + "DMP");
										
										
							            // listFiles returns null when DMP is missing or is not a
							            // directory; delete removes plain files and empty folders
							            // but leaves non-empty subfolders in place.
							            File[] files = imagesDir.listFiles();
							            if (files != null) {
							            	for (File f : files){
							            		f.delete();
							            	}
							            }
							            
							            //facebook logout
									    Session session = Session.getActiveSession();
							            if (session != null) {
							                session.closeAndClearTokenInformation();
							            } 
							            
										Intent intent= new Intent(getActivity(),LoginActivity.class);
										intent.putExtra("finish", true);
									    // CLEAR_TOP finishes any activities above an existing
									    // LoginActivity in the task, so back does not return to
									    // the settings screen.
									    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									    startActivity(intent);
								    }

								    @Override
								    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								    	super.onFailure(statusCode, headers, responseBody, error);
								    	progress.dismiss();
								    	Toast.makeText(getActivity(), "Network Error! Please try again!", Toast.LENGTH_LONG).show();
								    }
							    });
				           }
				       });
				       // Cancel has no action of its own; the dialog just closes.
				       builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				           }
				       });
				       builder.setMessage("Are you sure?")
				              .setTitle("Logout");

				       // Get the AlertDialog from create()
				       AlertDialog dialog = builder.create();
				       dialog.show();
				  
			  }
			 
			});
		  
		  
		  // Uploads the current settings as a multipart POST to user/save_profile using the saved
		  // cookies.
		  confirm_settings_btn.setOnClickListener(new View.OnClickListener() {
				 
			  @Override
			  public void onClick(View v) {
			  
				  progress = new ProgressDialog(getActivity());
					 progress.setTitle("Loading");
					 progress.setMessage("Wait while loading...");
					 progress.show();
					 
					final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
					
					// Up to five retries, ten-second timeout
					client.setMaxRetriesAndTimeout(5, 10000); 
					
				    PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity().getApplicationContext());
				    client.setCookieStore(myCookieStore);
				    
				    RequestParams params = new RequestParams();
				    
				    // The flags come from the preferences, which match the fields because every
				    // toggle and checkbox commits immediately. Name and description come from the
				    // text views and are not written back to the preferences here.
				    params.put("iam", userdata.getString("iam","0"));
				    params.put("iwts", userdata.getString("iwts","0"));
				    params.put("iwtbs", userdata.getString("iwtbs","0"));
				    params.put("faces", userdata.getString("faces","0"));
				    params.put("no_filter", userdata.getString("no_filter","0"));
				    params.put("name", name_text_settings.getText().toString());
				    params.put("description", description_text_settings.getText().toString());
				    
				    
				    // The stored image is decoded and re-encoded as JPEG at quality 100, then sent
				    // as the file part "photo_profile" named image.jpg.
				    String imageProfile = userdata.getString("imageProfile", null);
					if(imageProfile!=null){   
						Bitmap immagine = decodeBase64(imageProfile);
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						immagine.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						byte[] bitmapdata = bos.toByteArray();
										
				    	params.put("photo_profile", new ByteArrayInputStream(bitmapdata), "image.jpg");
					}
				    
					client.post(getActivity(), GlobalVars.getUrl()+"user/save_profile", params, new AsyncHttpResponseHandler() {
				    	 
					    @Override
					    public void onSuccess(String response) {
					    	System.out.println(response);
					    	progress.dismiss();
							System.out.println("salvato");
							
							// After saving, the host activity's pager moves to page index 1.
							ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
							
							viewPager.setCurrentItem(1);
								
							}

					    @Override
					    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					    	super.onFailure(statusCode, headers, responseBody, error);
					    	progress.dismiss();
					    	Toast.makeText(getActivity(), "Network Error! Please try again!", Toast.LENGTH_LONG).show();
					    }
					    });
					
								
				  
			  }
			 
			});
		  
		  
		//checkbox faces
			faces_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		        	if(isChecked){
		        		// Stored as "1" or "0" to match the parseInt read in onCreateView.
		        		editor.putString("faces","1");
		        	}
		        	else{
		        		editor.putString("faces","0");
		        	}
		        	
		        	editor.commit();
		        }
		    });      
			
			
			//checkbox no filter
			no_filter_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		        	if(isChecked){
		        		// Same "1"/"0" convention for no_filter, which onCreateView reads back
		        		// with parseInt.
		        		editor.putString("no_filter","1");
		        	}
		        	else{
		        		editor.putString("no_filter","0");
		        	}
		        	
		        	editor.commit();
		        }
		    }); 
			
		
			
			//image_profile button
			image_profile_btn.setOnClickListener(new View.OnClickListener() {
				
			    @Override 
			    public void onClick(View v) {

					// Opens an image picker over external media; the chosen item's content URI
					// comes back in onActivityResult under RESULT_LOAD_IMAGE.
					Intent i = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					i.setType("image/*");
					startActivityForResult(i, RESULT_LOAD_IMAGE);
					}

			        
							
			    });
			
	}
	
	/**
	 * Handles two steps in order: the gallery pick, which starts the crop, and the crop result,
	 * which becomes the profile picture.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) { 
        case RESULT_LOAD_IMAGE:
        	// A cancelled pick (result not OK) or a null intent is ignored, and no crop starts.
        	if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                
                Uri myUri = Uri.parse("file://"+picturePath);
                
                performCrop(myUri);
               
        	}
                
            break;
        case PIC_CROP:
        	// The result code is not checked here; a null intent, as when nothing is returned,
        	// skips the update.
        	System.out.println("croppato");
        	//se mi ripassa l'immagine la uso altrimenti boh
        	if (data != null) {
        		
                //get the returned data
                Bundle extras = data.getExtras();
                //get the cropped bitmap
                try{
                	
                	// Present because performCrop sets return-data to true. If the extras bundle
                	// or the bitmap is missing, the NullPointerException below is caught, and the
                	// stored image stays as it was.
                	Bitmap selectedBitmap = extras.getParcelable("data");
                	
                	
                	// The cropped image is set as the button background without the rounded-corner
                	// step used in onCreateView.
                	BitmapDrawable bdrawable = new BitmapDrawable(getActivity().getResources(), selectedBitmap);
                	int sdk = Build.VERSION.SDK_INT;
					if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
					    image_profile_btn.setBackgroundDrawable(bdrawable);
					} else {
					    image_profile_btn.setBackground(bdrawable);
					}
					
					//elimino il file temporaneo
					tempFile.delete();
					
					//lo salvo nelle settings
					editor.putString("imageProfile", encodeTobase64(selectedBitmap));
					// Persists the Base64 text that onCreateView and the confirm upload decode.
					editor.commit();
					
                } catch (NullPointerException e){
                	System.out.println("NullPointerException che non ho capito---");
                }
               
                
         }
        	break;
    		 
    	}
        
        }
        
        /**
         * Starts the system crop activity on picUri with a 1:1 aspect ratio and a 240x240 output,
         * asking for the result both as a file and as an inline bitmap.
         */
        private void performCrop(Uri picUri) {
            try {
                //call the standard crop action intent (the user device may not support it)
            	
            				try {
            						// createTempFile adds a unique middle part between "crop" and
            						// ".jpg" in the external storage root; on IOException the crop
            						// is skipped without any message to the user.
            						tempFile = File.createTempFile("crop", ".jpg", Environment.getExternalStorageDirectory());
						    		
						    	
									} catch (IOException e) {
										e.printStackTrace();
										return;
									}
            						
						    		
						    		Uri tempUri = Uri.fromFile(tempFile);
            						Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    //indicate image type and Uri
                    cropIntent.setDataAndType(picUri, "image/*");
                    //set crop properties
                    cropIntent.putExtra("crop", "true");
                    //indicate aspect ratio
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    //indicate output X and Y
                    cropIntent.putExtra("outputX", 240);
                    cropIntent.putExtra("outputY", 240);
                    //retrieve data on return
                    cropIntent.putExtra("output", tempUri);
                    // With return-data true, the cropped bitmap comes back in the "data" extra
                    // that onActivityResult reads.
                    cropIntent.putExtra("return-data", true);
                    //start the activity - we handle returning in onActivityResult
                    startActivityForResult(cropIntent, PIC_CROP);
                    
            }
            //respond to users whose devices do not support the crop action
            catch (ActivityNotFoundException anfe) {
                //display an error message
                String errorMessage = "Whoops - your device doesn't support the crop action!";
                // Reached when no installed app handles the CROP action.
                Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
	 
	 
	 /**
	  * JPEG at quality 100 encoded with Base64.DEFAULT, which inserts line breaks; decodeBase64
	  * reads them back with the same flags.
	  */
	 public static String encodeTobase64(Bitmap image)
	    {
	        // The whole JPEG is held in memory before it is encoded, so a large bitmap gives a
	        // long Base64 string in the preferences.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

	        byte[] b = baos.toByteArray();
	        String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

	        return imageEncoded;
	    }
	 
	    
	    public static Bitmap decodeBase64(String input)
	    {
	        // Base64.decode throws IllegalArgumentException on malformed input; decodeByteArray
	        // returns null when the bytes are not a decodable image.
	        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
	        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	    }
	 
	    
}
