/*
 * Reads a photo's file name, turn and sender id from the launching Intent's string extras and
 * decodes DMP/<filename>.jpg from external storage into the image view. The reply button stores
 * the sender as the pending reply and returns to the main screen.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows one cached message photo, DMP/<filename>.jpg, with a reply button for its sender.
 */
public class FullScreenPhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_photo);

		String filename = getIntent().getStringExtra("filename");
		String turn = getIntent().getStringExtra("turn");
		final String id_user = getIntent().getStringExtra("id_user");

		File sdDir = Environment.getExternalStorageDirectory();
		String completePath = sdDir+File.separator+"DMP"+File.separator+filename+".jpg";
		ImageView full_screen_photo = (ImageView) findViewById(R.id.full_screen_photo);
		// decodeFile returns null for a missing or undecodable file, which leaves the view empty
		// instead of failing.
		full_screen_photo.setImageBitmap(BitmapFactory.decodeFile(completePath));

		Button reply_full_screen = (Button) findViewById(R.id.reply_full_screen);
		// As in GetPhotoActivity, turn "0" means the photo is only shown.
		reply_full_screen.setEnabled(!"0".equals(turn));
		reply_full_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CameraFragment sends this id as id_reply with the next upload and then clears
				// it, so the next photo taken goes to this sender.
				GlobalVars.setReplyId(id_user);
				startActivity(new Intent(FullScreenPhotoActivity.this, MainScreenActivity.class));
			}
		});
	}
}
