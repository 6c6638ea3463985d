/*
 * Form for the secondary licence page's capacity figures and one photo, backed by a CapacityInfo
 * model. The camera image opens a chooser, and taking or picking a photo is started through the
 * attached fragment. That fragment's activity result must be passed back to processActivityResult.
 * The result becomes a fixed file on a background task, and is then stored in the model and
 * previewed. setModel pushes a model into the fields, while collectData pulls the fields back into
 * it and returns the model's validation result.
 */
package com.ixrevik.etraf.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.CapacityInfo;
import com.ixrevik.etraf.util.BitmapImageLoader;
import com.ixrevik.etraf.util.CameraCapture;
import com.ixrevik.etraf.util.FileUtils;
import com.ixrevik.etraf.util.ImageUtils;
import com.ixrevik.etraf.util.ProgressTask;

import java.io.File;

public class VehicleLicenceSubPageView extends LinearLayout {
    /**
     * It starts as an empty instance, so collectData works even if setModel is never called.
     */
    CapacityInfo model = new CapacityInfo();
    Fragment attachedFragment;
    CameraCapture cameraCapture;

    public VehicleLicenceSubPageView(Context context) {
        super(context);
        initView(context);
    }

    public VehicleLicenceSubPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VehicleLicenceSubPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private String getFieldText(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void setFieldText(int id, String value) {
        ((EditText) findViewById(id)).setText(value);
    }

    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.vehicle_licence_sub, this, true);

        findViewById(R.id.LicenceSubCamera)
                .setOnClickListener(this::onCameraClick);

    }

    /**
     * Index 0 is the first chooser entry, taking a photo; any other index picks an existing image.
     * Both need setAttachedFragment to have run first.
     */
    private void onPickerChoice(DialogInterface dialog, int which) {
        if (which == 0) {
            cameraCapture.startCapture();
        } else {
            ImageUtils.pickImageFromFragment(attachedFragment);
        }
    }

    private void onCameraClick(View view) {
        showPickerDialog();
    }

    private void showPickerDialog() {
        String[] choices = {"拍照", "选取已有照片"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(choices, this::onPickerChoice);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();
    }

    /**
     * Work runs in doInBackground and is applied in onPostExecute, and both forward to the typed
     * methods below. The given message is passed to ProgressTask.
     */
    private class ProcessImageTask extends ProgressTask {
        final int requestCode;
        final Intent resultData;

        ProcessImageTask(int requestCode, Intent resultData) {
            super(VehicleLicenceSubPageView.this.getContext(), "正在处理图象，请稍候...");
            this.requestCode = requestCode;
            this.resultData = resultData;
        }

        // 1701：拍照返回；2013：从相册选取返回
        protected File processImage(Void... params) {
            File resultFile = null;
            // Any other request code leaves resultFile null, so the model is not changed.
            if (requestCode == CameraCapture.requestCode) {
                resultFile = moveCapturedPhoto();
            } else if (requestCode == 2013) {
                resultFile = FileUtils.copyFromIntent(VehicleLicenceSubPageView.this.getContext(), resultData, getPhotoFile());
            }
            return resultFile;
        }

        protected void onImageProcessed(File file) {
            // The base method is called directly because this.onPostExecute would call back into
            // this method and recurse.
            super.onPostExecute(file);
            if (file != null) {
                model.imageFile = file;
                refreshPhotoPreview();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return processImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImageProcessed((File) result);
        }
    }

    private File moveCapturedPhoto() {
        File photoFile = getPhotoFile();
        // The target path is returned whatever renameTo reports. refreshPhotoPreview's existence
        // check then decides whether it is shown or cleared.
        cameraCapture.getCaptureFile().renameTo(photoFile);
        return photoFile;
    }

    private File getPhotoFile() {
        // The app's internal cache is used when getExternalFilesDir returns null, which happens
        // when external storage is unavailable.
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getContext().getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name is fixed, so each new photo replaces the previous one. Deleting the file first
        // means a failed copy or rename leaves no old image at this path.
        File file = new File(dir.getPath() + "/license_pic2");
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    private void refreshPhotoPreview() {
        if (model.imageFile == null) {
            return;
        }
        ImageView photoView = findViewById(R.id.LicenceSubCamera);
        // A file that has gone missing resets the model's image and puts the camera icon back.
        if (model.imageFile.exists()) {
            BitmapImageLoader.loadImageAsync(photoView, model.imageFile);
        } else {
            model.imageFile = null;
            photoView.setImageResource(R.drawable.camera);
        }
    }

    private void readModelFromViews() {
        model.passengerCount = getFieldText(R.id.PeopleLoad);
        model.curbMass = getFieldText(R.id.MassFactory);
        model.ratedLoadMass = getFieldText(R.id.MassLoad);
        model.totalMass = getFieldText(R.id.MassTotal);
    }

    private void writeModelToViews() {
        setFieldText(R.id.PeopleLoad, model.passengerCount);
        setFieldText(R.id.MassFactory, model.curbMass);
        setFieldText(R.id.MassLoad, model.ratedLoadMass);
        setFieldText(R.id.MassTotal, model.totalMass);
        refreshPhotoPreview();
    }

    public String collectData(){
        readModelFromViews();
        // It returns whatever validate reports for the fields just read.
        return model.validate();
    }

    public void processActivityResult(int requestCode, Intent resultData) {
        // Every result starts a task, including request codes that the task then ignores.
        new ProcessImageTask(requestCode, resultData).execute(new Void[0]);
    }

    public void hideCameraButton() {
        findViewById(R.id.LicenceSubCamera).setVisibility(View.GONE);
    }

    public CapacityInfo getModel() {
        return model;
    }

    public void setAttachedFragment(Fragment fragment) {
        attachedFragment = fragment;
        // Each call builds a new CameraCapture bound to the given fragment.
        cameraCapture = new CameraCapture(fragment);
    }

    public void setModel(CapacityInfo model) {
        this.model = model;
        writeModelToViews();
    }
}
