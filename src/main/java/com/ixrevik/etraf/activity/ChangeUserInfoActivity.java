/*
 * Edits the user's nickname and photo, with the current password typed as a check. A picked image
 * comes back through onActivityResult. PhotoUploadTask then decodes a reduced bitmap off the main
 * thread, puts it in the session and writes it as a PNG to a fixed temp file. On confirm, the
 * typed password is compared with the stored one, and the name and the temp file are sent to the
 * server. On success the returned avatar URL is saved, a user-state broadcast is sent and the
 * screen closes. Storage permission is requested on every resume.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.UserApi;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.BitmapUtils;
import com.ixrevik.etraf.util.ImageUtils;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.util.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChangeUserInfoActivity extends BaseTitleActivity {

    EditText passwordInput, nickNameInput;
    ImageView photoView;

    PermissionHelper permissionHelper;
    /**
     * Taken when the activity is constructed. The edits below reach storage only through
     * session.save() in onSaveSuccess.
     */
    UserSession session = UserSession.snapshot();

    private void onConfirmClick(View v) {
        saveInfo();
    }

    /**
     * Progress is dismissed on both results, closing the dialog opened in saveInfo.
     */
    private void handleSaveResult(UserApi.UserProfile profile) {

        dismissProgress();

        if (profile.isSuccess()) {
            onSaveSuccess(profile.avatar);
        } else {
            Toast.makeText(this, profile.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The avatar returned by the server is stored as the photo URL before the save, so the
     * broadcast reports the updated session.
     */
    private void onSaveSuccess(String avatar) {
        session.setPhotoUrl(avatar);
        session.save();
        LocalBroadcastHelper.sendUserStateChanged(this);
        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onPhotoClick(View v) {
        pickImage();
    }

    private void bindViews() {
        passwordInput = findViewById(R.id.password);
        nickNameInput = findViewById(R.id.nick_name);
        photoView = findViewById(R.id.photo);

        nickNameInput.setText(session.getDisplayName());
        if (session.getPhoto() != null) {
            photoView.setImageBitmap(session.getPhoto());
        }

        photoView.setOnClickListener(v -> onPhotoClick(v));
        findViewById(R.id.confirm).setOnClickListener(v -> onConfirmClick(v));
    }

    /**
     * The external cache is used when it exists, and the internal cache when getExternalCacheDir
     * returns null, for example when external storage is unavailable. The same name is returned on
     * every call, so the file PhotoUploadTask writes is the one saveInfo uploads.
     */
    private File tempPhotoFile() {
        File saveTempPath = getExternalCacheDir();
        if (saveTempPath == null) {
            saveTempPath = getCacheDir();
        }
        return new File(saveTempPath.getPath() + "/user_photo_tmp");
    }

    /**
     * The typed password is stored in this session and then compared with a fresh snapshot's
     * stored password. On a mismatch a toast is shown and the method returns before any progress
     * or request.
     */
    private void saveInfo() {
        session.setPassword(passwordInput.getText().toString());
        session.setNickName(nickNameInput.getText().toString());

        if (!TextUtils.equals(UserSession.snapshot().getPassword(), session.getPassword())) {
            Toast.makeText(ChangeUserInfoActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        // The temp file exists only if a photo was picked and processed during this visit, because
        // onCreate deletes it.
        UserApi.updateProfile(session.getDisplayName(), tempPhotoFile(),
                response -> handleSaveResult(response));
    }

    private void pickImage() {
        ImageUtils.pickImageFromActivity(this);
    }

    // 选取照片的结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 2013 are handled. A cancelled pick or a null file does
        // nothing.
        if (requestCode == 2013) {
            if (resultCode == RESULT_OK) {
                File file = ImageUtils.getFileFromIntent(this, data);
                if (file != null) {
                    new PhotoUploadTask(findViewById(R.id.photo),
                        file, session, tempPhotoFile()).execute();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
        setTitle("修改用户信息");
        // A photo picked on an earlier visit is not uploaded again unless picked again.
        tempPhotoFile().delete();
        bindViews();
        // Created here so it exists before onResume and the permission callback use it.
        permissionHelper = new PermissionHelper(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionHelper.requestStoragePermissions();
    }

    /**
     * Being static, the task holds no hidden reference to the activity. The ImageView is held
     * weakly, so a closed screen can be collected while decoding runs.
     */
    static class PhotoUploadTask extends AsyncTask<Void, Void, Bitmap> {

        WeakReference<ImageView> photoRef;
        File sourceFile, targetFile;
        UserSession session;

        PhotoUploadTask(final ImageView photo, final File file,
                        final UserSession session, final File targetFile) {
            super();
            this.photoRef = new WeakReference<>(photo);
            this.sourceFile = file;
            this.session = session;
            this.targetFile = targetFile;
        }

        private void compressToFile() {
            BitmapUtils.saveBitmapAs(session.getPhoto(), targetFile, Bitmap.CompressFormat.PNG);
        }

        @Override
        protected Bitmap doInBackground(Void... aVoid) {
            // Decoding and the file write run off the main thread. The bitmap is put in the shared
            // session, which the activity also reads.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(sourceFile, 400);
            session.setPhoto(bitmap);
            // Written before the photo shows, so a confirm right after it uploads this photo.
            compressToFile();
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The reference is null if the view has been collected, and then the update is
            // skipped.
            ImageView photo = photoRef.get();
            if (photo != null) {
                photo.setImageBitmap(session.getPhoto());
            }
        }
    }
}
