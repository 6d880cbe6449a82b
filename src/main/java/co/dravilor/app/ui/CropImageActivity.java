/*
 * Lets the user crop an image, given by file path in EXTRA_IMAGE, to a fixed aspect ratio, rotate
 * it in quarter turns, and save the crop as a PNG under the public pictures folder. The image is
 * decoded downsampled by a power of two that calculateInSampleSize picks for a 640 by 640 target.
 * Save returns the new file's path under the same extra key. Without the extra, Save and Cancel
 * just close the screen.
 */
package co.dravilor.app.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import co.dravilor.app.R;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CropImageActivity extends Activity {
	
	/**
	 * Key used both for the source path passed in and for the saved path returned.
	 */
	public static final String EXTRA_IMAGE = "extra_image";
	private static final String TAG = "CropImageActivity";
	
	private ImageView imgRotateLeft;
	private ImageView imgRotateRight;
	private String mImagePath;
	private String mFinalImagePath;
	private Bitmap mFinalImage;
	private Button btnCancel;
	private Button btnSave;
	private CropImageView imgCropper;
	
	/************************************************
	 * ACTIVITY UI EVENTS
	 ************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		actionBar.hide();
		setContentView(R.layout.crop_image);
		
		btnCancel = (Button) findViewById(R.id.cancel);
		btnSave = (Button) findViewById(R.id.save);
		imgCropper = (CropImageView) findViewById(R.id.cropper);
		imgCropper.setFixedAspectRatio(true);
		imgCropper.setGuidelines(1);
		
		imgRotateLeft = (ImageView)findViewById(R.id.rotate_left);
		imgRotateRight = (ImageView)findViewById(R.id.rotate_right);
		
		if(getIntent().hasExtra(EXTRA_IMAGE)){

			mImagePath = getIntent().getStringExtra(EXTRA_IMAGE);
			Log.e(TAG, "Path " + mImagePath);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // The first pass with inJustDecodeBounds only fills outWidth and outHeight without
	        // allocating pixels; the second decode uses the sample size computed from them.
	        BitmapFactory.decodeFile(mImagePath, options);
	
	        options.inSampleSize = calculateInSampleSize(options, 640, 640);
	        options.inJustDecodeBounds = false;
	        Log.e(TAG, "inSampleSize " + options.inSampleSize);
	        imgCropper.setImageBitmap(BitmapFactory.decodeFile(mImagePath, options)); 
			
			imgRotateLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 270 degrees clockwise is a quarter turn to the left.
					if(imgCropper != null) imgCropper.rotateImage(270);
				}
			});
			
			imgRotateRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(imgCropper != null) imgCropper.rotateImage(90);
				}
			});
			
			btnSave.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("SimpleDateFormat")
				public void onClick(View v) {
					try {
						mFinalImage = imgCropper.getCroppedImage();
						File picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Movy");
						// A failed mkdirs is only logged; opening the file then throws and is
						// caught below, leaving no saved path.
						if (!picDir.exists() && !picDir.mkdirs()){
							Log.d(TAG,"Failed to create directory");
						}
						String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
						// A six-digit number from 100000 to 999999 is added to the timestamp so
						// two saves in the same second get different names.
						int token = 100000 + (new Random()).nextInt(900000);
						File thumbFile = new File(picDir.getPath() + File.separator + "avatar_" + timeStamp + "_" + token + ".png");
						FileOutputStream out = new FileOutputStream(thumbFile.getPath());
						// PNG is lossless, so the quality value 100 does not change the output.
						mFinalImage.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						mFinalImagePath = thumbFile.getPath();
						Log.e(TAG, "Avatar saved " + mFinalImagePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					/* Return image path */
					Intent intent = new Intent();
					intent.putExtra(EXTRA_IMAGE, mFinalImagePath);
					// The path is set only after the file is written and closed, so any exception
					// above leaves it null and the caller gets RESULT_CANCELED with a null extra.
					setResult(mFinalImagePath != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
					finish();
				}
			});
		}else{
			// Without a source image there is nothing to save, so the activity closes with the
			// default cancelled result.
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/*************************************************
	 * EXTERNAL ACTIONS
	 *************************************************/
	
	public void restartApp () {
		// Starts SplashActivity with an EXIT extra and CLEAR_TOP but, unlike goToProfile, does not
		// finish this activity.
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
	}
	
	/*************************************************
	 * INTERNAL ACTIONS
	 *************************************************/
	
	public void goToProfile(){
		Intent intent = new Intent(CropImageActivity.this, ProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/*************************************************
	 * IMAGE COMPRESSION ACTIONS
	 *************************************************/
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    // With bounds 3000 wide by 2000 high and 640 by 640 requested, the halves are 1500 and
	    // 1000; at size 1 both exceed 640, so the size doubles to 2; at 2 the height half gives
	    // 500, not above 640, so 2 is returned and the decode is about 1500 by 1000. An image no
	    // larger than 640 in either direction keeps 1.
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        int halfHeight = height / 2;
	        int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
}
