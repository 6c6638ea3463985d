/*
 * Main vehicle licence form bound to a VehicleInfo, whose photo is also sent for text recognition.
 * The camera image opens the same take-or-pick chooser, and the fragment's activity result must be
 * passed to processActivityResult. That moves or copies the image to a fixed file and shrinks it,
 * then starts a RecognizeTask on the model and shows the preview. On success the recognized plate
 * may get a region suffix from the plate the user entered, and all fields are rewritten from the
 * model. bindData must run first because model starts null; setAttachedFragment must run before
 * the chooser is used.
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
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.ocr.RecognizeTask;
import com.ixrevik.etraf.billing.VehicleInfo;
import com.ixrevik.etraf.util.BitmapImageLoader;
import com.ixrevik.etraf.util.BitmapUtils;
import com.ixrevik.etraf.util.CameraCapture;
import com.ixrevik.etraf.util.FileUtils;
import com.ixrevik.etraf.util.ImageUtils;
import com.ixrevik.etraf.util.ProgressTask;

import java.io.File;

public class VehicleLicenceView extends LinearLayout {
    VehicleInfo model;
    CameraCapture cameraCapture;
    Fragment attachedFragment;
    /**
     * Plate number supplied through bindData. appendRegionSuffix reads only its last character, to
     * restore a 港 or 澳 suffix.
     */
    String enteredPlateNumber;

    public VehicleLicenceView(Context context) {
        super(context);
        initView(context);
    }

    public VehicleLicenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VehicleLicenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private String getFieldText(int id){
        return ((EditText)findViewById(id)).getText().toString();
    }

    private void setFieldText(int id, String value){
        ((EditText)findViewById(id)).setText(value);
    }

    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.vehicle_licence_main, this, true);

        findViewById(R.id.LicenceCamera)
                .setOnClickListener(this::onCameraClick);

    }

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

    private void recognizeImage(File imageFile, RecognizeTask.ResultListener resultListener) {
        // The task is given the same model object that the success callback later writes into the
        // fields.
        RecognizeTask task = new RecognizeTask(getContext(), imageFile, model);
        task.setListener(resultListener);
        task.execute(new Void[0]);
    }

    class RecognitionCallback implements RecognizeTask.ResultListener {

        File photoFile;

        RecognitionCallback(File file) {
            photoFile = file;
        }

        @Override
        public void onRecognized(boolean success) {
            // The plate is adjusted before the fields are rewritten, so the suffix shows in the
            // text box. Rewriting replaces any typing done since the last readModelFromViews.
            if (success) {
                appendRegionSuffix();
                writeModelToViews();
            } else {
                Toast.makeText(getContext(), "未能识别成功。\r\n请保证网络畅通且照片清晰，\r\n或手工填写", Toast.LENGTH_LONG).show();
            }
        }

    }

    private class ProcessImageTask extends ProgressTask {
        final int requestCode;
        final Intent resultData;

        ProcessImageTask(int requestCode, Intent resultData) {
            super(VehicleLicenceView.this.getContext(), "正在处理图象，请稍候...");
            this.requestCode = requestCode;
            this.resultData = resultData;
        }

        // 处理在后台线程；1701：拍照返回，2013：从相册选取返回
        protected File processImage(Void... params) {
            File resultFile = null;
            if (requestCode == CameraCapture.requestCode) {
                resultFile = moveCapturedPhoto();
            } else if (requestCode == 2013) {
                resultFile = FileUtils.copyFromIntent(VehicleLicenceView.this.getContext(), resultData, getPhotoFile());
            }
            // The image is shrunk before recognition and preview, so both work on the reduced
            // file.
            BitmapUtils.shrinkImageFile(resultFile, 800);
            return resultFile;
        }

        // UI事件，调用在主线程
        protected void onImageProcessed(File file) {
            super.onPostExecute(file);
            if (file != null) {
                // Recognition runs as its own task. The model's photo and the preview are set
                // straight away, without waiting for a result.
                recognizeImage(file, new RecognitionCallback(file));
                model.photoFile = file;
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

    private void showPickerDialog() {
        String[] choices = {"拍照", "选取已有照片"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(choices, this::onPickerChoice);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();
    }

    private File moveCapturedPhoto() {
        File photoFile = getPhotoFile();
        cameraCapture.getCaptureFile().renameTo(photoFile);
        return photoFile;
    }

    /**
     * Only plates starting with 粤Z (the Z is matched case-insensitively) and not already ending in
     * 港 or 澳 get a suffix, taken from the end of enteredPlateNumber. For example, "粤Z1234" with an entered plate number
     * ending in 港 becomes "粤Z1234港". A second call leaves it unchanged. Requires a non-null
     * plateNumber, and a non-null enteredPlateNumber when the prefix matches.
     */
    private void appendRegionSuffix() {
        if (!model.plateNumber.toUpperCase().startsWith("粤Z") || model.plateNumber.endsWith("港") || model.plateNumber.endsWith("澳")) {
            return;
        }

        if (enteredPlateNumber.endsWith("港")) {
            model.plateNumber = model.plateNumber + "港";
        } else if (enteredPlateNumber.endsWith("澳")) {
            model.plateNumber = model.plateNumber + "澳";
        }
    }

    private File getPhotoFile() {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getContext().getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // This name differs from the sub page's file in the same directory, so the two pages'
        // photos do not overwrite each other.
        File file = new File(dir.getPath() + "/license_pic1");
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    private void refreshPhotoPreview() {
        if (model.photoFile == null) {
            return;
        }
        ImageView photoView = findViewById(R.id.LicenceCamera);
        if (model.photoFile.exists()) {
            BitmapImageLoader.loadImageAsync(photoView, model.photoFile);
        } else {
            model.photoFile = null;
            photoView.setImageResource(R.drawable.camera);
        }
    }

    private void writeModelToViews() {
        setFieldText(R.id.PlateNumber, model.plateNumber);
        setFieldText(R.id.VehicleType, model.vehicleType);
        setFieldText(R.id.Owner, model.owner);
        setFieldText(R.id.Address, model.address);
        setFieldText(R.id.UseCharacter, model.usage);
        setFieldText(R.id.Model, model.model);
        setFieldText(R.id.VIN, model.vehicleCode);
        setFieldText(R.id.EngineNumber, model.engineNumber);
        refreshPhotoPreview();
    }

    private void readModelFromViews() {
        // Every model field is overwritten with its box's text, and an empty box gives an empty
        // string.
        model.plateNumber = getFieldText(R.id.PlateNumber);
        model.vehicleType = getFieldText(R.id.VehicleType);
        model.owner = getFieldText(R.id.Owner);
        model.address = getFieldText(R.id.Address);
        model.usage = getFieldText(R.id.UseCharacter);
        model.model = getFieldText(R.id.Model);
        model.vehicleCode = getFieldText(R.id.VIN);
        model.engineNumber = getFieldText(R.id.EngineNumber);
    }

    public String collectData() {
        readModelFromViews();
        // The model's validation message is returned unchanged to the caller.
        return model.getValidationError();
    }

    public void processActivityResult(int requestCode, Intent resultData){
        new ProcessImageTask(requestCode, resultData).execute(new Void[0]);
    }

    public void bindData(VehicleInfo info, String enteredPlateNumber) {
        // The caller's object is kept rather than copied, so collectData and recognition write
        // straight into it.
        model = info;
        this.enteredPlateNumber = enteredPlateNumber;
        writeModelToViews();
    }

    public boolean isPlateEqual(String plateNumber) {
        // The comparison ignores case, so "粤a12345" matches "粤A12345". A null model plate never
        // matches.
        return model.plateNumber != null && model.plateNumber.compareToIgnoreCase(plateNumber) == 0;
    }

    public void hideCameraButton() {
        findViewById(R.id.LicenceCamera).setVisibility(View.GONE);
    }

    public VehicleInfo getModel() {
        return model;
    }

    public void setAttachedFragment(Fragment fragment) {
        attachedFragment = fragment;
        cameraCapture = new CameraCapture(fragment);
    }
}
