package com.lantevo.datemypics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Adapter that fills each message row with its filename and a thumbnail loaded off the UI thread.
 * Tapping the thumbnail opens the full-screen view for that message.
 */
public class CustomAdapterMessagesView extends ArrayAdapter<MessageRow>{

	Context context_;
	int rotate;
	ProgressDialog progress;
	
	public CustomAdapterMessagesView(Context context, int textViewResourceId,List<MessageRow> objects) {
		super(context, textViewResourceId, objects);
		this.context_= context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.message_row, null);
		}

		MessageRow p = super.getItem(position);

		if (p != null) {
			final TextView fileName = (TextView) v.findViewById(R.id.filename_message);
			final String id_user = p.getIdUser();
			final String turn = p.getTurn();
			ImageButton imageView = (ImageButton) v.findViewById(R.id.Message);

			if (fileName != null) fileName.setText(p.getFilename());

			if (imageView != null) {	
				// The row position is stored as the tag so the background task can later tell
				// whether this recycled view still shows the same row.
				imageView.setTag(position);
				LoadImageTask task = new LoadImageTask(imageView);
				task.setFilename(fileName.getText().toString());
				task.execute(GlobalVars.getUrl()+"messages/"+fileName.getText().toString()+".jpg");
				//On Image press listener...
				imageView.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						Log.i("openImage", "openImage");
						// go to fullscreen
						Intent intentToFullScreen = new Intent(context_,FullScreenPhotoActivity.class);
						intentToFullScreen.putExtra("filename", fileName.getText().toString());
						intentToFullScreen.putExtra("turn", turn);
						intentToFullScreen.putExtra("id_user", id_user);
						context_.startActivity(intentToFullScreen);
					}
				});
			}
		}
		return v;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	private class LoadImageTask extends AsyncTask <String, Void, Bitmap> {
		private String fileName;
		private ImageView imageView; 
		private int position;

		public LoadImageTask(ImageView v) {		
			imageView= v;
			// Records the row this task was started for. The tag must be set before construction,
			// or parseInt fails.
			position=Integer.parseInt(v.getTag().toString());
		}
		
		public void setFilename(String filename){
			fileName = filename;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			// Only the bitmap for the last URL is kept. getView always passes exactly one.
			for (String url : urls) {
				bitmap = downloadImage(url);
			}
			return bitmap;
		}

		// Sets the Bitmap returned by doInBackground
		@Override
		protected void onPostExecute(Bitmap result) {
			/*In case that multiples task are being performed, 
			 * we set the bitmap only on the row the task was started for*/
			int pos = Integer.parseInt(imageView.getTag().toString());
			if (position==pos){
				imageView.setImageBitmap(result);
			}		
		}

		private Bitmap downloadImage(String URL) {
			Bitmap bitmap = null;
			File sdDir = null,sdFile=null;
			String completePath;
			byte[] bufferArray=null;

			//Get the external storage directory for storage   
			sdDir = Environment.getExternalStorageDirectory();
			File sdDirFile = new File(sdDir+File.separator+"DMP");

			sdDirFile.mkdirs(); //If not exists it creates
			// The cache name comes from the message filename, e.g. "abc" becomes DMP/abc.jpg under
			// external storage.
			completePath= sdDir+File.separator+"DMP"+File.separator+fileName+".jpg";

			sdFile= new File (completePath);

			//Only files inside the DMP folder are read or written
			if(!isInsideFolder(sdDirFile, sdFile)){
				return null;
			}

			//Download the image if it is not stored locally yet
			if(!sdFile.exists()){	  			
				try {  
					//Get a byte Array from server
					bufferArray=getHttpConnectionByte(URL);
					// A null array means the server sent no length or the stream ended early, so
					// nothing is decoded or cached.
					if(bufferArray!=null){
						// Convert the bytes to a bmp
						bitmap = BitmapFactory.decodeByteArray(bufferArray, 0, bufferArray.length);
						// Bytes that are no image are neither shown nor cached.
						if(bitmap==null){
							return null;
						}

						//Save file on the storage directory
						try{
							//binary save
							FileOutputStream fos = new FileOutputStream(sdFile);
							fos.write(bufferArray);
							fos.close();

							//Rotate image
							getCameraPhotoOrientation(sdFile);
							// The file is written before rotating because the EXIF orientation is
							// read from the saved file, not from the bytes in memory.
							Matrix matrix= new Matrix();
							matrix.postRotate(rotate);
							bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
						}
						catch(FileNotFoundException e){
							e.printStackTrace();
						}
						catch(IOException e){
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				//If the file exists we get directly from mobile.
			}else{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap=BitmapFactory.decodeFile(sdFile.getPath(),options);
				// A broken cached file shows nothing.
				if(bitmap==null){
					return null;
				}
				
				// Rotate image
				getCameraPhotoOrientation(sdFile);
				Matrix matrix= new Matrix();
				matrix.postRotate(rotate);
				bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
			}

			return bitmap;
		}
		
		private boolean isInsideFolder(File folder, File file) {
			try {
				// The trailing separator stops a sibling folder such as "DMPx" from passing the
				// prefix check. Canonical paths resolve ".." segments in the filename first.
				String base = folder.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		public int getCameraPhotoOrientation(File imageFile) {
		    // Reset first, so other orientations or a failed EXIF read give no rotation. rotate is
		    // the adapter field, which the caller reads right after this returns.
		    rotate=0;
		    try {
		        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		        switch (orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_270:
		            rotate = 270;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		            rotate = 180;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_90:
		            rotate = 90;
		            break;
		        }
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		    }
		    return rotate;
		}

		// Connects to the internet, get the byte[] and returns it
		private byte[] getHttpConnectionByte(String URL) throws IOException {
			byte[] bytes = null;

			URL url = new URL(URL);

				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

				// Get the length of the file
				int contentLength = conn.getContentLength();

				// A negative length means the response has no Content-Length, and a short read means
				// the stream ended early. Null is returned and the row gets a null bitmap.
				if (contentLength < 0) { 
				}
				else{
					// Create a byte array for the file
					bytes = new byte[contentLength];  

					// Read in the bytes
					int offset = 0;
					int numRead = 0;

					InputStream is = new BufferedInputStream(conn.getInputStream());

					// read may return fewer bytes than asked, so the loop runs until the array is
					// full or the stream ends with -1.
					while (offset < bytes.length
							&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
						offset += numRead;
					}
					if (offset < bytes.length) {
						bytes = null;
					}

					is.close(); // Close stream 
					conn.disconnect(); //Close HTTP connection      	
				}						
				return bytes;
			}

	}
}
