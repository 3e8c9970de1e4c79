/*
 * Drives a screen where the user supplies three license images, keyed "drvLicense", "carLicense"
 * and "profLicense", each taken with the camera or picked from the gallery. Either way the image
 * ends up in the app's files-dir temp.jpg before UploadManager.upload is called with this activity
 * as listener. Upload progress returns through onUploadStateChanged, which maps the key to its
 * UploadStatus and relabels that button. The Next button unlocks only once all three states are 3
 * or higher. Driver, recommendation, review-message and change-license extras are read from the
 * incoming intent and passed on to SelectCarModeActivity.
 */
package com.zalsalix.onedrv.onedrive.ui.Login;

import binding.UploadLicenseBinding;

import state.AppState;

import widget.StepIndicator;

import model.DriverInfo;
import model.LicenseState;
import model.RecommendedInfo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import upload.UploadManager;
import upload.UploadListener;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.RecommendActivity;
import com.zalsalix.onedrv.onedrive.StartPage;
import com.zalsalix.onedrv.onedrive.WebViewActivity;
import com.zalsalix.onedrv.onedrive.ui.Login.SelectCarMode.SelectCarModeActivity;

import dialog.DialogFactory;

import account.AccountHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import util.ColorResolver;
import util.PrefsHelper;

public class UploadLicenseActivity extends AppCompatActivity implements UploadListener {
    private UploadLicenseBinding binding;
    /**
     * One status per license type, each tying a button to its numeric state (0 not uploaded, 1
     * uploading, 2 failed, 3 succeeded, 4 change).
     */
    private UploadStatus drvStatus;
    private UploadStatus carStatus;
    private UploadStatus profStatus;

    private String reviewMsg = "";
    /**
     * When true, back simply finishes this screen. It is reset to false as soon as any upload
     * starts, so back then goes to RecommendActivity instead.
     */
    private boolean isChangeLicense = false;

    private ActivityResultLauncher drvCameraLauncher;
    private ActivityResultLauncher drvGalleryLauncher;
    private ActivityResultLauncher drvPermissionLauncher;

    private ActivityResultLauncher carCameraLauncher;
    private ActivityResultLauncher carGalleryLauncher;
    private ActivityResultLauncher carPermissionLauncher;

    private ActivityResultLauncher profCameraLauncher;
    private ActivityResultLauncher profGalleryLauncher;
    private ActivityResultLauncher profPermissionLauncher;

    private DriverInfo driverInfo;
    private RecommendedInfo recommendedInfo;
    private LicenseState licenseState;

    private Dialog helpDialog;

    /**
     * Builds a camera, gallery and permission launcher per license type, each capturing its key so
     * the shared callbacks know which document they serve. These registrations must happen during
     * onCreate, before the activity reaches STARTED, or AndroidX rejects them.
     */
    private void initLaunchers() {
        // ===== drvLicense =====
        drvCameraLauncher = createCameraLauncher("drvLicense");
        drvGalleryLauncher = createGalleryLauncher("drvLicense");
        drvPermissionLauncher = createCameraPermissionLauncher("drvLicense");

        // ===== carLicense =====
        carCameraLauncher = createCameraLauncher("carLicense");
        carGalleryLauncher = createGalleryLauncher("carLicense");
        carPermissionLauncher = createCameraPermissionLauncher("carLicense");

        // ===== profLicense =====
        profCameraLauncher = createCameraLauncher("profLicense");
        profGalleryLauncher = createGalleryLauncher("profLicense");
        profPermissionLauncher = createCameraPermissionLauncher("profLicense");
    }

    /**
     * States 3 (succeeded) and 4 (already on file) both count as done. For example, drv 3, car 4,
     * prof 2 leaves Next dimmed to 0.35 and disabled until prof reaches 3.
     */
    private void updateNextButton() {
        if (UploadStatus.getState(drvStatus) >= 3 &&
                UploadStatus.getState(carStatus) >= 3 &&
                UploadStatus.getState(profStatus) >= 3) {
            binding.nextButton.setAlpha(1f);
            binding.nextButton.setEnabled(true);
        } else {
            binding.nextButton.setAlpha(0.35f);
            binding.nextButton.setEnabled(false);
        }
    }

    // 轉換 URI，回傳 File
    private static File copyToTemp(Context context, Uri uri) {
        File newFile = new File(context.getFilesDir(), "temp.jpg");
        if (uri != null) {
            try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream inStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                 FileOutputStream outStream = new FileOutputStream(newFile)) {
                byte[] buffer = new byte[8192];
                BufferedInputStream inBuff = new BufferedInputStream(inStream);
                int read;
                while ((read = inBuff.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return newFile;
    }

    /**
     * Returns a content URI for the same temp.jpg that copyToTemp writes, so a camera capture
     * lands where gallery copies do. The authority is the package name plus ".provider".
     */
    private Uri getTempImageUri() {
        Context context = this;
        String path = context.getFilesDir().toString();
        File file = new File(path, "temp.jpg");
        String suffix = ".provider";
        String auth = context.getPackageName() + suffix;
        return FileProvider.getUriForFile(this, auth, file);
    }

    /**
     * Maps the "changed" flag from the incoming LicenseState to the initial button state: true
     * gives 4 ("更改"), false gives 0 ("未上傳").
     */
    private int toStatus(boolean hasImage) {
        return hasImage ? 4 : 0;
    }

    // 錯誤訊息 dialog
    private void initErrorDialog() {
        // The dialog is built only when the resolved message is non-empty; onHelpClicked falls
        // back to it when no help URL is stored.
        String errorMsg = ColorResolver.resolve(this, R.string.upload_error_msg);
        if (errorMsg.length() != 0) {
            helpDialog = DialogFactory.create(
                    this,
                    getString(R.string.error_title),
                    errorMsg
            );
        }
    }

    // 圖片選取後解析圖片並上傳
    private ActivityResultLauncher createGalleryLauncher(String licenseType) {
        return registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri imgUri) {
                        uploadFromGallery(licenseType, imgUri);
                    }
                });
    }

    // 相機權限允許或不允許
    private ActivityResultLauncher createCameraPermissionLauncher(String licenseType) {
        return registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        onCameraPermissionResult(licenseType, isGranted);
                    }
                });
    }

    // 拍照並回傳是否成功
    private ActivityResultLauncher createCameraLauncher(String licenseType) {
        return registerForActivityResult(new ActivityResultContracts.TakePicture(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isSuccess) {
                        uploadFromCamera(licenseType, isSuccess);
                    }
                });
    }

    // 相簿選取圖片後上傳圖片到 server
    private void uploadFromGallery(String licenseType, Uri imgUri) {
        // A cancelled picker delivers a null URI, and a failed copy returns null. Both stop here
        // without uploading or touching isChangeLicense or the socket service.
        if (imgUri == null) return;
        if (copyToTemp(this, imgUri) == null) return;
        String accessToken = AccountHelper.getAccessToken(this);
        String userId = AppState.userId;
        // The copied File is not passed in; UploadManager receives the activity, token, license
        // key, user id and this listener.
        UploadManager.upload(this, accessToken, licenseType, userId, this);
        isChangeLicense = false;
        ((MainApplication) this.getApplication()).stopSocketService();
    }

    // 相機權限取得
    private void onCameraPermissionResult(String licenseType, Boolean isGranted) {
        // A denied permission does nothing, so the row keeps its current state.
        if (isGranted) {
            if (licenseType.equals("drvLicense")) {
                drvCameraLauncher.launch(getTempImageUri());
            } else if (licenseType.equals("carLicense")) {
                carCameraLauncher.launch(getTempImageUri());
            } else if (licenseType.equals("profLicense")) {
                profCameraLauncher.launch(getTempImageUri());
            }
        }
    }

    // 拍照後上傳圖片到 server
    private void uploadFromCamera(String licenseType, Boolean isSuccess) {
        // TakePicture reports false when the user backs out of the camera; only a successful
        // capture into temp.jpg starts an upload.
        if (isSuccess) {
            String accessToken = AccountHelper.getAccessToken(this);
            String userId = AppState.userId;
            UploadManager.upload(this, accessToken, licenseType, userId, this);
            isChangeLicense = false;
            ((MainApplication) this.getApplication()).stopSocketService();
        }
    }

    private void onBackClicked(View v) {
        if (isChangeLicense) {
            finish();
        } else {
            // Reuses the incoming intent, with all its extras, retargeted to RecommendActivity.
            // This screen is not finished on that path.
            Intent intent = getIntent();
            intent.setClass(this, RecommendActivity.class);
            startActivity(intent);
        }
    }

    // 點開 drvLicenseButton 後之彈跳視窗
    private void onDrvLicenseClicked(View v) {
        // Each license type gets its own picker dialog, wired with that type's three launchers and
        // key so the resulting callbacks update the right row.
        UploadManager.createPickerDialog(
                this, drvPermissionLauncher, drvCameraLauncher, drvGalleryLauncher, "drvLicense"
        ).show();
    }

    // 點開 carLicenseButton 後之彈跳視窗
    private void onCarLicenseClicked(View v) {
        UploadManager.createPickerDialog(
                this, carPermissionLauncher, carCameraLauncher, carGalleryLauncher, "carLicense"
        ).show();
    }

    // 點開 profLicenseButton 後之彈跳視窗
    private void onProfLicenseClicked(View v) {
        UploadManager.createPickerDialog(
                this, profPermissionLauncher, profCameraLauncher, profGalleryLauncher, "profLicense"
        ).show();
    }

    private void onNextClicked(View v) {
        Intent intent = new Intent(this, SelectCarModeActivity.class);

        intent.putExtra("UPLOAD_DRIVER_INFO", driverInfo);
        // All three change flags are sent as true no matter what came in, since Next is reachable
        // only when every row is at 3 or 4.
        intent.putExtra("UPLOAD_LICENSE_STATE", new LicenseState(true, true, true));
        intent.putExtra("UPLOAD_RECOMMENDED_INFO", recommendedInfo);
        intent.putExtra("UPLOAD_LICENSE_REVIEW_MSG", reviewMsg);
        intent.putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense);

        // isChangeLicense is sent under two keys, the prefixed one this screen reads and a plain
        // one.
        intent.putExtra("isChangeLicense", isChangeLicense);

        startActivity(intent);
        finish();
    }

    private void onHelpClicked(View v) {
        // A non-empty "helpUrl" preference opens the in-app web view; otherwise the error dialog
        // from initErrorDialog is shown.
        String url = PrefsHelper.getString(this, PrefsHelper.PREFS_NAME, "helpUrl", "");
        if (url.length() != 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        } else {
            helpDialog.show();
        }
    }

    private void setupBackButton() {
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackClicked(view);
            }
        });
    }

    /**
     * Binding and licenseState must already be set, as onCreate ensures. Each row starts at 0, is
     * then set from the incoming flags, and Next is re-evaluated before any listener is attached.
     */
    private void setupUploadStatuses() {
        drvStatus = new UploadStatus(binding.drvLicenseButton, 0);
        carStatus = new UploadStatus(binding.carLicenseButton, 0);
        profStatus = new UploadStatus(binding.profLicenseButton, 0);

        int driverStatus = toStatus(licenseState.isDriverChanged());
        int carStatus = toStatus(licenseState.isCarChanged());
        int profStatus = toStatus(licenseState.isProfChanged());

        setStatus(this.drvStatus, driverStatus);
        setStatus(this.carStatus, carStatus);
        setStatus(this.profStatus, profStatus);

        updateNextButton();

        binding.drvLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onDrvLicenseClicked(view);
            }
        });

        binding.carLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onCarLicenseClicked(view);
            }
        });

        binding.profLicenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onProfLicenseClicked(view);
            }
        });
    }

    private void setupStepIndicator() {
        // Adds a five-step indicator to the step container and passes 2 as the current step.
        StepIndicator indicator = new StepIndicator(this, 5);
        binding.stepContainer.addView(indicator.getView());
        indicator.setStep(2);
    }

    private void setupNextAndHelp() {
        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onNextClicked(view);
            }
        });

        binding.header.helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onHelpClicked(view);
            }
        });

        binding.header.helpButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding must be inflated before any setup method runs, because every one of them reaches
        // views through it.
        this.binding = UploadLicenseBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());

        Intent intent = getIntent();
        driverInfo = (DriverInfo) intent.getSerializableExtra("UPLOAD_DRIVER_INFO");
        recommendedInfo = (RecommendedInfo) intent.getSerializableExtra("UPLOAD_RECOMMENDED_INFO");
        licenseState = (LicenseState) intent.getSerializableExtra("UPLOAD_LICENSE_STATE");
        reviewMsg = intent.getStringExtra("UPLOAD_LICENSE_REVIEW_MSG");
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false);

        // Setup order matters: the error dialog and statuses come first. Launchers are registered
        // here in onCreate, before the click listeners that use them can fire.
        initErrorDialog();
        setupUploadStatuses();
        setupNextAndHelp();
        setupStepIndicator();
        initLaunchers();
        setupBackButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a user id, uploads cannot be attributed, so the user is sent to StartPage and
        // this screen closes. Running in onStart repeats the check each time the screen returns to
        // view.
        if (AppState.userId == null || AppState.userId.equals("")) {
            Intent intent = new Intent(this, StartPage.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Empty override: the system back gesture does nothing here, so the header back button is the
     * only way out.
     */
    @Override
    public void onBackPressed() {
    }

    // 各證件的上傳狀態
    public void setStatus(UploadStatus status, int state) {
        // Every state first resets the row to clickable and full opacity. Only state 1 then dims
        // and locks it, which blocks a second upload while one is in flight. A value outside 0–4
        // is still stored and counted by updateNextButton but keeps the previous label.
        UploadStatus.setState(status, state);
        UploadStatus.getTextView(status).setClickable(true);
        UploadStatus.getTextView(status).setAlpha(1f);
        if (state == 0) {
            UploadStatus.getTextView(status).setText("未上傳");
        } else if (state == 1) {
            UploadStatus.getTextView(status).setText("上傳中");
            UploadStatus.getTextView(status).setAlpha(0.35f);
            UploadStatus.getTextView(status).setClickable(false);
        } else if (state == 2) {
            UploadStatus.getTextView(status).setText("上傳失敗");
        } else if (state == 3) {
            UploadStatus.getTextView(status).setText("上傳成功");
        } else if (state == 4) {
            UploadStatus.getTextView(status).setText("更改");
        }
        updateNextButton();
    }

    @Override
    public void onUploadStateChanged(String licenseType, int state) {
        // UploadManager identifies the document by the same key string used to build the
        // launchers.
        UploadStatus status = statusForType(licenseType);
        setStatus(status, state);
    }

    private UploadStatus statusForType(String licenseType) {
        if (licenseType.equals("drvLicense")) return drvStatus;
        if (licenseType.equals("carLicense")) return carStatus;
        if (licenseType.equals("profLicense")) return profStatus;
        return null;
    }

    /**
     * Mutable holder pairing a license button with its state number; access goes through the
     * static helpers rather than instance methods.
     */
    class UploadStatus {
        private TextView textView;
        private int state;

        UploadStatus(TextView tv, int s) {
            textView = tv;
            state = s;
        }

        static TextView getTextView(UploadStatus us) {
            return us.textView;
        }

        static int getState(UploadStatus us) {
            return us.state;
        }

        static void setState(UploadStatus us, int s) {
            us.state = s;
        }
    }
}
