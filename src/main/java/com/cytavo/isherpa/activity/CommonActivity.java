/*
 * Lets a screen pick a profile photo from the gallery or the camera and keep it as a file.
 * selectProfileImage remembers the target view and shows a three-button dialog; each choice starts
 * an activity for a result. onActivityResult turns that result into a file of this app's own: a
 * gallery Uri is copied, while a camera shot is already written to the file chosen before launch.
 * showProfileImage then records the file for getProfileImage and decodes a reduced bitmap into the
 * remembered view.
 */
package com.cytavo.isherpa.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;

import com.cytavo.isherpa.R;
import com.alrelix.layout.CircleImageView;
import com.alrelix.log.FileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 프로필 사진을 고르는 화면의 부모: 앨범이나 카메라로 받은 사진을 파일로 두고(getProfileImage) 보여 준다.
 */
public class CommonActivity extends BaseActivity {

	private static final int GALLERY_REQUEST_CODE = 301;
	private static final int CAMERA_REQUEST_CODE = 302;

	private CircleImageView profileView = null;
	/**
	 * Set just before the camera starts and read when its result comes back, because the camera
	 * writes into this file and its result Intent is not used.
	 */
	private File cameraFile = null;
	/**
	 * Only set by showProfileImage, so a cancelled or failed pick keeps the previous choice.
	 */
	private File profileFile = null;		// 고른 사진, 없으면 null

	public File getProfileImage() {
		return profileFile;
	}

	// 앨범 / 카메라 / 취소 중 고르게 한다 (WebViewActivity 사진 첨부와 같은 창)
	public void selectProfileImage(CircleImageView imageView) {
		profileView = imageView;

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_camera);
		dialog.findViewById(R.id.btn_gellery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, GALLERY_REQUEST_CODE);
			}
		});
		dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cameraFile = newImageFile();
				Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						? FileProvider.getUriForFile(CommonActivity.this, getPackageName() + ".provider", cameraFile)
						: Uri.fromFile(cameraFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, CAMERA_REQUEST_CODE);
			}
		});
		dialog.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked Uri belongs to another app, so its bytes are copied into a new local file; if
		// the copy fails, nothing is shown.
		if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			File file = newImageFile();
			if (copyUriToFile(data.getData(), file)) {
				showProfileImage(file);
			}
		} else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && cameraFile != null) {
			showProfileImage(cameraFile);
		} else {
			// Other request codes, and any cancel, go to BaseActivity so its own requests still
			// get their results.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private File newImageFile() {
		File dir = new File(FileStore.getRootPath(this), "temp");
		dir.mkdirs();
		// The millisecond timestamp gives each pick its own file; mkdirs returns false when the
		// folder already exists, which is harmless here.
		return new File(dir, "profile" + System.currentTimeMillis() + ".png");
	}

	private boolean copyUriToFile(Uri uri, File output) {
		// Streams in 8 KB chunks until read returns -1; any exception, including a Uri that cannot
		// be opened, returns false.
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(output);
			try {
				byte[] buffer = new byte[8192];
				int size;
				while ((size = in.read(buffer)) != -1) {
					out.write(buffer, 0, size);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 파일을 보관하고 긴 변이 512px 안팎이 되게 줄여 보여 준다
	private void showProfileImage(File file) {
		// Recorded before decoding, so the file stays selected even if the view is missing or
		// decoding fails.
		profileFile = file;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// The first pass reads only the bounds. For a 3000x2000 photo, 3000/512 = 5, so the
		// decoder samples down; a long side under 1024 gives 0 or 1, and max keeps 1 (full size).
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 512);
		options.inJustDecodeBounds = false;
		if (profileView != null) {
			profileView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
		}
	}
}
