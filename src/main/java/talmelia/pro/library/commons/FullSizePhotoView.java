/*
 * Shows one image file full screen with zoom and can copy it into the photo directory for the
 * gallery. The path comes from the starting intent's "imageFileName" extra. Close finishes the
 * activity; save copies the file under a random name and asks the media scanner to index the copy.
 */
package talmelia.pro.library.commons;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import talmelia.pro.library.TouchImageView;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.LayoutIds;

import java.io.File;

public class FullSizePhotoView extends androidx.fragment.app.FragmentActivity implements View.OnClickListener,AlertListener {
	private String imagePath="";
	private TouchImageView imageView;

	private void savePhotoToGallery() {
		File picturesDir=AppUtils.getPhotoDirectory(this);
		// Gives a nine-digit number from 100000000 to 999999999, so names look like
		// photo.123456789.jpg. An existing file with that name is not checked for.
		int rnd=100000000+ (int) (Math.random() * 900000000);
		File destFile=new File(picturesDir,"photo."+rnd+".jpg");
		File sourceFile=new File(imagePath);
		try {
			if (!AppUtils.copyFile(sourceFile.getPath(),destFile.getPath())) {
				// a part-written copy is not kept, scanned or reported as saved
				destFile.delete();
				Toast.makeText(this,"The photo could not be saved.",Toast.LENGTH_LONG).show();
			}
		} catch (Exception ignored) {
		}
		// The scan and the success toast follow only if the copy left a file behind.
		if (destFile.exists()) {
			MediaScannerConnection.scanFile(this,new String[]{ destFile.toString() },null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path,Uri uri) {
						}
					});
			Toast.makeText(this,"Photo saved to Gallery as:\nphoto."+rnd+".jpg",Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==ViewIds.full_photo_close) {
			finish();
		}
		if (view.getId()==ViewIds.full_photo_save) {
			savePhotoToGallery();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before super.onCreate and before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.full_size_photo_view);
		findViewById(ViewIds.full_photo_close).setOnClickListener(this);
		findViewById(ViewIds.full_photo_save).setOnClickListener(this);
		imageView=(TouchImageView)findViewById(ViewIds.full_photo_image);
		Bundle extras=getIntent().getExtras();
		if ((extras!=null)&&(extras.getString("imageFileName")!=null)) {
			imagePath=extras.getString("imageFileName");
		}
		if (imagePath.length()==0) {
			finish();
		}
		// Loaded through loadScaledBitmap with 4096 as both bounds. A null result leaves the
		// loading layout showing and no image set.
		Bitmap bm=AppUtils.loadScaledBitmap(imagePath,4096,4096);
		if (null==bm) {
			return;
		}
		imageView.setImageBitmap(bm);
		// Zoom is capped at four times the fitted size.
		imageView.setMaxZoom(4f);
		imageView.setVisibility(View.VISIBLE);
		RelativeLayout layout=(RelativeLayout)findViewById(ViewIds.full_photo_loading);
		if (layout!=null) {
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onAlertResult(String tagName,boolean cancelled,CharSequence enteredValue) {
		// Cancelled results return at once. Tags of the form "alert:<id>" are parsed for the
		// number after the colon.
		if (cancelled) {
			return;
		}
		if (tagName.startsWith("alert:")) {
			try {
				int viewId=Integer.parseInt(tagName.split(":")[1]);
			} catch (Exception ignored) {
			}
		}
	}
}
