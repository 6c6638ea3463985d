/*
 * Launches the system gallery picker and turns the returned content Uri into a File. A caller
 * starts a pick from an Activity or a support Fragment with request code 2013, then passes the
 * result Intent to getFileFromIntent from its onActivityResult.
 */
package com.ixrevik.etraf.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;

public class ImageUtils {
	/**
	 * Reads the MediaStore DATA column of the first row to get a file path. Any exception, such as
	 * a null cursor or a missing row, is printed and null is returned.
	 */
	public static File getFileFromIntent(Context context, Intent data) {
		Uri uri = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		try (Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null)) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			return new File(picturePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void pickImageFromActivity(Activity activity) {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 2013);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "无法选取照片，系统中没有找到图库", Toast.LENGTH_SHORT).show();
		}
	}

	public static void pickImageFromFragment(Fragment fragment) {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			fragment.startActivityForResult(intent, 2013);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(fragment.getContext(), "无法选取照片，系统中没有找到图库", Toast.LENGTH_SHORT).show();
		}
	}
}
