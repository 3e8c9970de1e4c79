/*
 * Collects a driver's vehicle details on one step of a multi-step upload flow, prefilling the form
 * from a DriverInfo passed in the launching intent. onCreate fills the fields, wires the click
 * handlers, shows a loading dialog and starts three background loads: car modes, cities, and the
 * brand and model catalog. Each load sets its own flag on success or on failure, and the dialog is
 * dismissed only once all three flags are set. On submit every validator runs, the form is read
 * back into a new DriverInfo, and an UploadTask sends it; the result listener then moves to the
 * finish screen or shows an error. The next button instead forwards the built DriverInfo to the
 * license upload screen without validating it.
 */
package com.zalsalix.onedrv.onedrive.ui.Login.SelectCarMode;

import databinding.SelectCarModeBinding;
import widget.StepIndicator;
import upload.UploadTask;
import carinfo.CarCatalog;
import carinfo.CatalogLoadTask;
import carinfo.CityLoadTask;
import carinfo.DriverInfo;
import carinfo.ModelLoadTask;
import carinfo.RecommendedInfo;
import dialog.DialogFactory;
import loading.LoadingDialogs;
import util.ColorResolver;
import util.PrefsHelper;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask;
import com.zalsalix.onedrv.onedrive.Utils.OptionPickerDialog;
import com.zalsalix.onedrv.onedrive.WebViewActivity;
import com.zalsalix.onedrv.onedrive.ui.Login.UploadFinishActivity;
import com.zalsalix.onedrv.onedrive.ui.Login.UploadLicenseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectCarModeActivity extends AppCompatActivity {
    private SelectCarModeBinding binding;
    private DriverInfo driverInfo;
    private RecommendedInfo recommendedInfo;
    private Dialog loadingDialog;
    private Dialog helpDialog;
    /**
     * These three flags are set by loadModels, loadCities and loadCarCatalog in both their success
     * and failure callbacks, and dismissLoadingIfReady checks all three.
     */
    private boolean modelsLoaded;
    private boolean citiesLoaded ;
    private boolean catalogLoaded;

    /**
     * Stays null until the catalog task succeeds; while it is null, both pickers return without
     * showing a dialog.
     */
    private CarCatalog carCatalog;
    /**
     * Holds the car-mode radio buttons created from the loaded model list. onRadioClicked keeps a
     * single selection among them, and validateSingleCarMode and getSelectedCarMode scan this
     * list.
     */
    private ArrayList radioButtons = new ArrayList();
    /**
     * Replaced by the loaded list on success and used to find the index of the saved city.
     */
    private ArrayList cityNames = new ArrayList();

    private boolean isChangeLicense = false;
    /**
     * buildDriverInfo reads these back from the spinners' selected positions, so both must be set
     * before it runs; cityAdapter is assigned only in the loadCities callbacks.
     */
    private ArrayAdapter cityAdapter, seatAdapter;
    /**
     * Shared debounce timestamp for the brand and model pickers: a click within 1000 ms of the
     * last accepted click on either picker is ignored.
     */
    private long lastClickTime = 0L;

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Each button starts checked only if its text exactly equals the saved model, so at most one
     * starts checked when the list has no duplicates.
     */
    private void addRadioButtons(String selCarMode, ArrayList items) {

        for (int i=0; i < items.size(); i++) {
            RadioButton rdbtn = new RadioButton(this);
            rdbtn.setText((String)items.get(i));
            rdbtn.setChecked(((String)items.get(i)).equals(selCarMode));
            rdbtn.setOnClickListener(radioClickListener);
            radioButtons.add(rdbtn);
            this.binding.carModeGroup.addView(rdbtn);
        }
    }

    private boolean validateBrand(){
        if (this.binding.brandInput.getText().toString().isEmpty()) {
            this.binding.brandError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.brandError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateColor(){
        if (this.binding.colorInput.getText().toString().isEmpty()) {
            this.binding.colorError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.colorError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateModel(){
        if (this.binding.modelNameInput.getText().toString().isEmpty()) {
            this.binding.modelNameError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.modelNameError.setVisibility(View.GONE);
        return true;
    }

    /**
     * Returns true only when all eleven checks pass; the order does not change the result, but
     * each check updates its own error view.
     */
    private boolean validateAll() {
        // non-short-circuit so that every field shows its own error
        return validatePlateNotEmpty() & validatePlateFormat() &
               isDateValid() & validateUsage() & validateCarType() &
               validateSingleCarMode() & validateNumberFields() &
               validateEngineNo() & validateBrand() & validateModel() & validateColor();
    }

    private boolean isDateValid() {
        boolean isValid = true;
        // An empty or non-numeric field becomes -1, and a -1 year is then caught by the year <
        // 1900 check below.
        int year = parseIntOrDefault(this.binding.yearInput.getText().toString(), -1);
        int month = parseIntOrDefault(this.binding.monthInput.getText().toString(), -1);
        // Converts the typed 1-based month to Calendar's 0-based month. A typed 0 becomes -1 and
        // values above 12 are left as they are, and the non-lenient calendar rejects both.
        if (month >= 0 && month <= 12)
            month -= 1;
        int day = parseIntOrDefault(this.binding.dayInput.getText().toString(), -1);

        // non-lenient, so an impossible date throws instead of rolling over
        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.set(year, month, day);

        Exception exception = null;
        try {
            // getTime forces the fields to be checked. For example, 2023, 2, 30 becomes month 1,
            // day 30 and throws, while 2024, 2, 29 passes.
            c.getTime();
        } catch(Exception e) {
            isValid = false;
            exception = e;
        }

        // A date that Calendar accepts but that falls before 1900 still shows the date error.
        if (year < 1900 || exception != null) {
            this.binding.dateError.setVisibility(View.VISIBLE);
            isValid = false;
        }
        else {
            this.binding.dateError.setVisibility(View.GONE);
        }

        return isValid;
    }

    private boolean validateNumberFields() {
        // start and end numbers are both required
        String startNum = this.binding.startNumberInput.getText().toString();
        String endNum = this.binding.endNumberInput.getText().toString();
        if (startNum.isEmpty()) {
            this.binding.numberError.setVisibility(View.VISIBLE);
            return false;
        }

        if (endNum.isEmpty()) {
            this.binding.numberError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.numberError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateEngineNo() {
        if (this.binding.engineNoInput.getText().toString().isEmpty()) {
            this.binding.engineNoError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.engineNoError.setVisibility(View.GONE);
        return true;
    }

    private boolean validatePlateFormat() {
        String licenseNum = this.binding.plateInput.getText().toString();
        // An empty plate is also reported by validatePlateNotEmpty, so an empty entry shows both
        // plate errors.
        if (this.binding.plateInput.getText().length() == 0) {
            this.binding.plateFormatError.setVisibility(View.VISIBLE);
            return false;
        }

        // Requires one uppercase letter, then a 1 or a 2, then exactly eight digits. A123456789
        // matches; a123456789 and A323456789 do not.
        Pattern pattern = Pattern.compile("^[A-Z]{1}[1-2]{1}[0-9]{8}$");
        Matcher matcher = pattern.matcher(licenseNum);
        if (!matcher.matches()) {
            this.binding.plateFormatError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.plateFormatError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateCarType() {
        int count = 0;
        if (this.binding.modeFirstRadio.isChecked())
            ++count;

        if (this.binding.modeSecondRadio.isChecked())
            ++count;

        // Passes when exactly one of the two mode radios is checked, or when taxi is checked,
        // because selecting taxi unchecks and disables both mode radios.
        if (count != 1 && !this.binding.taxiRadio.isChecked()) {
            this.binding.carTypeError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.carTypeError.setVisibility(View.GONE);
        return true;
    }

    private boolean validatePlateNotEmpty() {
        if (this.binding.plateInput.getText().toString().isEmpty()) {
            this.binding.plateEmptyError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.plateEmptyError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateUsage() {
        int count = 0;
        if (this.binding.taxiRadio.isChecked())
            ++count;

        if (this.binding.privateRadio.isChecked())
            ++count;

        // Exactly one of taxi and private must be checked, so a form with neither checked fails
        // here.
        if (count != 1) {
            this.binding.usageError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.usageError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateSingleCarMode() {
        int ckCount = 0;
        for (int cnt=0; cnt < radioButtons.size(); cnt++)  {
            RadioButton ck = (RadioButton) radioButtons.get(cnt);
            if (ck.isChecked())
                ++ckCount;
        }

        // Fails when none or more than one is checked; when the model load failed the list is
        // empty, so this check always fails.
        if (ckCount != 1) {
            this.binding.carModeError.setVisibility(View.VISIBLE);
            return false;
        }

        this.binding.carModeError.setVisibility(View.GONE);
        return true;
    }

    private void loadCarCatalog() {
        (new CatalogLoadTask(this, new AbsAsyncTask.AbsTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                CarCatalog cmd = (CarCatalog)o;
                SelectCarModeActivity.this.carCatalog = cmd;
                SelectCarModeActivity.this.catalogLoaded = true;
                // Each load callback ends with dismissLoadingIfReady, so whichever task reports
                // last closes the loading dialog.
                dismissLoadingIfReady();
            }

            @Override
            public void onFail(String reason) {
                // Failure still sets the flag so the loading dialog can close. carCatalog stays
                // null, and the pickers then do nothing.
                SelectCarModeActivity.this.catalogLoaded = true;
                dismissLoadingIfReady();
            }
        })).execute();
    }

    private void loadCities() {
        (new CityLoadTask(this, new AbsAsyncTask.AbsTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                ArrayList a = (ArrayList)o;
                SelectCarModeActivity.this.cityNames = a;
                SelectCarModeActivity.this.citiesLoaded = true;

                // The list is copied into a String array for the adapter, while cityNames keeps
                // the list itself for the index search below.
                String[] citys = new String[a.size()];
                a.toArray(citys);

                SelectCarModeActivity.this.cityAdapter = new ArrayAdapter(SelectCarModeActivity.this,
                        R.layout.custom_spinner_item, citys);
                binding.citySpinner.setAdapter(SelectCarModeActivity.this.cityAdapter);

                // Restores the saved city by exact text match; with no match, the spinner keeps
                // its first entry.
                if (!driverInfo.getCity().isEmpty()) {
                    for (int i = 0; i < SelectCarModeActivity.this.cityNames.size(); i++) {
                        if (((String)SelectCarModeActivity.this.cityNames.get(i)).equals(driverInfo.getCity())) {
                            binding.citySpinner.setSelection(i);
                            break;
                        }
                    }
                }

                dismissLoadingIfReady();
            }

            @Override
            public void onFail(String reason) {
                // Built-in fallback list used when the city task fails. The saved city is not
                // reselected here, so the spinner starts at its first entry.
                String[] citys = {
                        "臺北市",
                        "新北市",
                        "基隆市",
                        "宜蘭縣",
                        "桃園市",
                        "新竹縣",
                        "新竹市",
                        "苗栗縣",
                        "臺中市",
                        "臺中市",
                        "彰化縣",
                        "南投縣",
                        "雲林縣",
                        "嘉義市",
                        "嘉義縣",
                        "臺南市",
                        "臺南市",
                        "高雄市",
                        "高雄市",
                        "屏東縣",
                        "台東縣",
                        "花蓮縣"
                };

                SelectCarModeActivity.this.cityAdapter = new ArrayAdapter(SelectCarModeActivity.this, android.R.layout.simple_spinner_item, citys);
                binding.citySpinner.setAdapter(SelectCarModeActivity.this.cityAdapter);
                SelectCarModeActivity.this.citiesLoaded = true;
                dismissLoadingIfReady();
            }
        })).execute();
    }

    private void loadModels() {
        (new ModelLoadTask(this, new AbsAsyncTask.AbsTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                ArrayList carTypeList = (ArrayList)o;
                // Radio buttons are added only on success; on failure the group stays empty.
                addRadioButtons(driverInfo.getModel(), carTypeList);
                modelsLoaded = true;
                dismissLoadingIfReady();
            }

            @Override
            public void onFail(String reason) {
                modelsLoaded = true;
                dismissLoadingIfReady();
            }
        })).execute();
    }

    private DriverInfo buildDriverInfo() { // read all information and create DriverInfo
        DriverInfo driverInfo = new DriverInfo();
        driverInfo.setName(this.binding.nameInput.getText().toString());
        driverInfo.setPlate(this.binding.plateInput.getText().toString());

        // Each date field is copied only when it is non-empty; otherwise its setter is not called.
        if (this.binding.yearInput.getText().length() != 0)
            driverInfo.setYear(Integer.parseInt(this.binding.yearInput.getText().toString()));

        // Stores the month 0-based, so a typed 3 is stored as 2; onCreate adds 1 back when
        // prefilling.
        if (this.binding.monthInput.getText().length() != 0)
            driverInfo.setMonth(Integer.parseInt(this.binding.monthInput.getText().toString()) - 1);

        if (this.binding.dayInput.getText().length() != 0)
            driverInfo.setDay(Integer.parseInt(this.binding.dayInput.getText().toString()));

        // Anything other than a checked taxi radio, including neither radio checked, is saved as
        // private.
        driverInfo.setOwnership(this.binding.taxiRadio.isChecked() ? DriverInfo.TAXI : DriverInfo.PRIVATE);
        driverInfo.setMode(getCarModeCode());
        driverInfo.setModel(getSelectedCarMode());
        // Empty or non-numeric number fields are stored as UNSET_NUMBER, which onCreate turns back
        // into empty text.
        driverInfo.setStartNumber(parseIntOrDefault(this.binding.startNumberInput.getText().toString(), DriverInfo.UNSET_NUMBER));
        driverInfo.setEndNumber(parseIntOrDefault(this.binding.endNumberInput.getText().toString(), DriverInfo.UNSET_NUMBER));
        driverInfo.setEngineNo(this.binding.engineNoInput.getText().toString());
        driverInfo.setBrand(this.binding.brandInput.getText().toString());
        driverInfo.setModelName(this.binding.modelNameInput.getText().toString());
        driverInfo.setColor(this.binding.colorInput.getText().toString());

        int ssp = this.binding.seatSpinner.getSelectedItemPosition();
        // Strips the 人座 suffix so that only the count is stored; for example, 7人座 becomes 7, which
        // onCreate later matches back by substring.
        driverInfo.setSeats(((String)seatAdapter.getItem(ssp)).replaceAll("人座", ""));

        int sci = this.binding.citySpinner.getSelectedItemPosition();
        driverInfo.setCity((String)cityAdapter.getItem(sci)) ;

        return driverInfo;
    }

    /**
     * Returns the text of the first checked dynamic radio button, or an empty string when none is
     * checked.
     */
    private String getSelectedCarMode() {
        String s = "";
        for (int cnt=0; cnt < radioButtons.size(); cnt++)  {
            RadioButton ck = (RadioButton) radioButtons.get(cnt);
            if (ck.isChecked()) {
                s = ck.getText().toString();
                break;
            }
        }

        return s;
    }

    /**
     * Taxi usage maps to MODE_FIRST whatever the mode radios show; -1 is returned when no radio
     * applies.
     */
    private int getCarModeCode() {
        if (this.binding.taxiRadio.isChecked()) // taxi
            return DriverInfo.MODE_FIRST;

        if (this.binding.modeFirstRadio.isChecked())
            return DriverInfo.MODE_FIRST;

        if (this.binding.modeSecondRadio.isChecked())
            return DriverInfo.MODE_SECOND;

        return -1;
    }

    /**
     * Shared by every dynamic radio button added in addRadioButtons.
     */
    private final View.OnClickListener radioClickListener = SelectCarModeActivity.this::onRadioClicked;

    // -=================================================================================================================|
    // |  UI EVENTS
    // +=================================================================================================================+
    private void onRadioClicked(View v) {
        // Unchecks every dynamic button before checking the clicked one, which keeps a single
        // selection among them.
        for (int cnt=0; cnt < radioButtons.size(); cnt++)  {
            RadioButton ck = (RadioButton) radioButtons.get(cnt);
            ck.setChecked(false);
        }

        ((RadioButton)v).setChecked(true);
    }

    /**
     * Picking a brand does not clear the model field, so a model chosen under another brand stays
     * until it is picked again.
     */
    private void onBrandPicked(OptionPickerDialog dialog, Dialog pickedDlg, String selectedOption, View v) {
        dialog.dismiss();
        this.binding.brandInput.setText(selectedOption);
    }

    private void showBrandPicker(View v) {
        Log.d("CLICK", new java.util.Date().toString());
        // Debounce: a second click within one second of the last accepted click on either picker
        // is ignored.
        if (this.lastClickTime + 1000L > System.currentTimeMillis())
            return;

        this.lastClickTime = System.currentTimeMillis();
        OptionPickerDialog dialog = new OptionPickerDialog(this, R.style.CustomDialogStyle);
        dialog.setTitle("輸入車廠牌");
        dialog.setMessage("輸入車廠牌");
        // The timestamp has already been updated, so a click made while the catalog is still null
        // is used up without showing a dialog.
        if (this.carCatalog == null)
            return;
        dialog.setItems(this.carCatalog.getBrands());
        dialog.setOnItemPickedListener((pickedDlg, selectedOption, pickedDlgView) -> SelectCarModeActivity.this.onBrandPicked(dialog, pickedDlg, selectedOption, pickedDlgView));
        dialog.show();
    }

    private void onModelPicked(OptionPickerDialog dialog, Dialog pickedDlg, String selectedOption, View v) {
        dialog.dismiss();
        this.binding.modelNameInput.setText(selectedOption);
    }

    private void showModelPicker(View v) {
        Log.d("CLICK", new java.util.Date().toString());
        if (this.lastClickTime + 1000L > System.currentTimeMillis())
            return;

        this.lastClickTime = System.currentTimeMillis();
        OptionPickerDialog dialog = new OptionPickerDialog(this, R.style.CustomDialogStyle);
        dialog.setTitle("輸入車型號");
        dialog.setMessage("輸入車型號");
        String brandName = this.binding.brandInput.getText().toString();
        if (this.carCatalog == null)
            return;
        // Models are looked up using the brand text currently in the brand field.
        dialog.setItems(this.carCatalog.getModelsFor(brandName));
        dialog.setOnItemPickedListener((pickedDlg, selectedOption, pickedDlgView) -> SelectCarModeActivity.this.onModelPicked(dialog, pickedDlg, selectedOption, pickedDlgView));
        dialog.show();
    }

    /**
     * Selecting taxi unchecks and disables the vehicle-type radios, and locks the color field to
     * the fixed 黃 text at half opacity. onCreate sets the same state for a saved taxi.
     */
    private void onTaxiSelected(View v) {
        this.binding.modeFirstRadio.setChecked(false);
        this.binding.modeSecondRadio.setChecked(false);
        this.binding.modeFirstRadio.setEnabled(false);
        this.binding.modeSecondRadio.setEnabled(false);
        this.binding.colorInput.setEnabled(false);
        this.binding.colorInput.setAlpha(0.5f);
        this.binding.colorInput.setText("黃");
    }

    /**
     * Re-enables the fields but clears the color instead of restoring an earlier value; the mode
     * radios stay unchecked.
     */
    private void onTaxiDeselected(View v) {
        this.binding.modeFirstRadio.setEnabled(true);
        this.binding.modeSecondRadio.setEnabled(true);
        this.binding.colorInput.setEnabled(true);
        this.binding.colorInput.setAlpha(1.0f);
        this.binding.colorInput.setText("");
    }

    private class UploadResultListener implements UploadTask.OnUploadListener {
        private UploadResultListener() {
        }

        /**
         * On success the launching intent is retargeted so its extras carry over, the recommended
         * info and change-license flag are written again, and this activity finishes. On failure
         * an error dialog shows the task's message and the user stays on the form.
         */
        public void onResult(UploadTask.RESULT result, String message){
            if (result == UploadTask.RESULT.SUCCESS) {
                Intent intent = SelectCarModeActivity.this.getIntent().setClass(SelectCarModeActivity.this, UploadFinishActivity.class);
                intent.putExtra("UPLOAD_RECOMMENDED_INFO", SelectCarModeActivity.this.recommendedInfo);
                intent.putExtra("UPLOAD_IS_CHANGE_LICENSE", SelectCarModeActivity.this.isChangeLicense);

                SelectCarModeActivity.this.startActivity(intent);
                SelectCarModeActivity.this.finish();
            } else {
                DialogFactory.createErrorDialog(SelectCarModeActivity.this, SelectCarModeActivity.this.getString(R.string.core_dialog_title_upload_failed), message).show();
            }
        }
    }

    /**
     * Nothing is uploaded unless every validator passes; each failing field shows its own error
     * view.
     */
    private void onSubmitClicked(View v) {
        if (!validateAll())
            return;

        DriverInfo driverInfo = buildDriverInfo();
        (new UploadTask(this, driverInfo, this.recommendedInfo, this.isChangeLicense, new UploadResultListener())).execute();
    }

    private void onHelpClicked(View v) {
        // A configured help URL opens in the web view activity; otherwise the message dialog built
        // in onCreate is shown.
        String helpUrl = PrefsHelper.getString(this, PrefsHelper.PREFS_CONFIG, "helpUrl", "");
        if (helpUrl.length() != 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", helpUrl);
            startActivity(intent);
            return;
        }

        this.helpDialog.show();
    }

    /**
     * Forwards the current form values to the license upload step. It keeps the incoming extras,
     * replaces UPLOAD_DRIVER_INFO, and runs no validation.
     */
    private void onNextClicked(View v) {
        Intent intent = getIntent().setClass(this, UploadLicenseActivity.class);
        intent.putExtra("UPLOAD_DRIVER_INFO", buildDriverInfo());
        startActivity(intent);
        finish();
    }

    /**
     * Any parse failure, including empty text, returns the given default.
     */
    private int parseIntOrDefault(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    // -=================================================================================================================|
    // |  HELPERS
    // +=================================================================================================================+
    private void markRequiredStars(TextView label) {
        // color the last "*"
        String title = label.getText().toString();
        if (title.length() == 0)
            return;

        if (!title.contains("*"))
            return;

        // Colors only the last asterisk: for "Name *", starPos is 5 and the span covers just that
        // character.
        int starPos = title.lastIndexOf("*");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ForegroundColorSpan textStar = new ForegroundColorSpan(ColorResolver.getColor(this, R.color.errRed));
        builder.append(title);
        builder.setSpan(textStar, starPos, starPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        label.setText(builder);
    }

    /**
     * Called from every load callback; the dialog closes only after all three tasks have reported,
     * in any order.
     */
    private void dismissLoadingIfReady() {
        if (this.modelsLoaded && this.citiesLoaded && this.catalogLoaded)
            this.loadingDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Any of these extras may be absent; a missing DriverInfo is replaced with an empty one so
        // that the getters below can be called.
        this.isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false);
        this.driverInfo = (DriverInfo)intent.getSerializableExtra("UPLOAD_DRIVER_INFO");
        this.recommendedInfo = (RecommendedInfo)intent.getSerializableExtra("UPLOAD_RECOMMENDED_INFO");
        if (this.driverInfo == null)
            this.driverInfo = new DriverInfo();

        // Created here, but shown only at the end of onCreate, just before the loads start.
        this.loadingDialog = LoadingDialogs.create(this);
        this.binding = SelectCarModeBinding.inflate(this.getLayoutInflater());
        setContentView(this.binding.getRoot());

        String helpMessage = ColorResolver.getString(this, R.string.help_dialog_message);
        if (helpMessage.length() != 0)
            this.helpDialog = DialogFactory.createMessageDialog(this, this.getString(R.string.help_dialog_title), helpMessage);

        markRequiredStars(this.binding.nameLabel);
        this.binding.nameInput.setText(this.driverInfo.getName());

        markRequiredStars(this.binding.plateLabel);
        // A fixed plate is shown dimmed and cannot be edited; the date fields below follow the
        // same rule with isDateFixed.
        this.binding.plateInput.setAlpha(this.driverInfo.isPlateFixed() ? 0.5f : 1.0f);
        this.binding.plateInput.setEnabled(!this.driverInfo.isPlateFixed());
        String licenseText = this.driverInfo.getPlate();
        String pinCode = PrefsHelper.getString(this, PrefsHelper.PREFS_PIN, "pin10", "");
        // When the saved plate is empty, the field falls back to the pin10 value stored in the PIN
        // preferences.
        this.binding.plateInput.setText(licenseText.isEmpty() ? pinCode : licenseText);
        markRequiredStars(this.binding.dateTitleLabel);
        markRequiredStars(this.binding.dateLabel);
        this.binding.yearInput.setAlpha(this.driverInfo.isDateFixed() ? 0.5f : 1.0f);
        this.binding.yearInput.setEnabled(!this.driverInfo.isDateFixed());
        this.binding.yearInput.setText(this.driverInfo.getYear() == DriverInfo.UNSET_DATE ? "" : String.valueOf(this.driverInfo.getYear()));
        this.binding.monthInput.setAlpha(this.driverInfo.isDateFixed() ? 0.5f : 1.0f);
        this.binding.monthInput.setEnabled(!this.driverInfo.isDateFixed());
        // The month is held 0-based, so 1 is added for display; UNSET_DATE is shown as empty text.
        this.binding.monthInput.setText(this.driverInfo.getMonth() == DriverInfo.UNSET_DATE ? "" : String.valueOf(this.driverInfo.getMonth() + 1));
        this.binding.dayInput.setAlpha(this.driverInfo.isDateFixed() ? 0.5f : 1.0f);
        this.binding.dayInput.setEnabled(!this.driverInfo.isDateFixed());
        this.binding.dayInput.setText(this.driverInfo.getDay() == DriverInfo.UNSET_DATE ? "" : String.valueOf(this.driverInfo.getDay()));

        markRequiredStars(this.binding.usageLabel);
        this.binding.privateRadio.setChecked(this.driverInfo.getOwnership() == DriverInfo.PRIVATE);
        this.binding.taxiRadio.setChecked(this.driverInfo.getOwnership() == DriverInfo.TAXI);
        markRequiredStars(this.binding.carTypeLabel);
        // For a taxi the mode radios are disabled and left unchecked, a state that validateCarType
        // accepts.
        if (this.driverInfo.getOwnership() == DriverInfo.TAXI) {
            this.binding.modeFirstRadio.setEnabled(false);
            this.binding.modeSecondRadio.setEnabled(false);
        }
        else {
            this.binding.modeFirstRadio.setChecked(this.driverInfo.getMode() == DriverInfo.MODE_FIRST);
            this.binding.modeSecondRadio.setChecked(this.driverInfo.getMode() == DriverInfo.MODE_SECOND);
        }

        markRequiredStars(this.binding.carModeLabel);
        markRequiredStars(this.binding.numberLabel);
        this.binding.startNumberInput.setText(this.driverInfo.getStartNumber() == DriverInfo.UNSET_NUMBER ? "" : String.valueOf(this.driverInfo.getStartNumber()));
        this.binding.endNumberInput.setText(this.driverInfo.getEndNumber() == DriverInfo.UNSET_NUMBER ? "" : String.valueOf(this.driverInfo.getEndNumber()));
        this.binding.engineNoInput.setText(this.driverInfo.getEngineNo());
        InputFilter filter = new InputFilter.AllCaps();
        InputFilter[] filters = { filter  };
        // The AllCaps filter turns engine number input into upper case as it is typed.
        this.binding.engineNoInput.setFilters(filters);
        this.binding.brandInput.setText(this.driverInfo.getBrand());
        // The brand and model fields open pickers on click, and the options come from the catalog
        // that loads later.
        this.binding.brandInput.setOnClickListener(this::showBrandPicker);
        markRequiredStars(this.binding.engineNoLabel);
        markRequiredStars(this.binding.brandLabel);
        markRequiredStars(this.binding.modelNameLabel);
        this.binding.modelNameInput.setText(this.driverInfo.getModelName());
        this.binding.modelNameInput.setOnClickListener(this::showModelPicker);
        markRequiredStars(this.binding.colorLabel);
        // Taxi ownership forces the fixed color text and locks the field, the same state
        // onTaxiSelected sets.
        this.binding.colorInput.setText(this.driverInfo.getOwnership() == DriverInfo.TAXI ? "黃" : this.driverInfo.getColor());
        this.binding.colorInput.setEnabled(this.driverInfo.getOwnership() != DriverInfo.TAXI);
        this.binding.colorInput.setAlpha(this.driverInfo.getOwnership() != DriverInfo.TAXI ? 1.0f : 0.5f);

        // fill seat spinner
        String[] seats = { "5人座", "6人座", "7人座", "8人座", "9人座" };
        this.seatAdapter = new ArrayAdapter(this, R.layout.custom_spinner_item, seats);
        this.binding.seatSpinner.setAdapter(this.seatAdapter);
        String curSeat = this.driverInfo.getSeats();
        if (curSeat.length() == 0)
            this.binding.seatSpinner.setSelection(0); // select the first, 5人座
        else {
            this.binding.seatSpinner.setSelection(0);
            // Matches the saved count by substring without breaking, so the last matching label
            // wins; a saved 7 selects index 2.
            for (int i = 0; i < 5; ++i) {
                if (seats[i].contains(curSeat))
                    this.binding.seatSpinner.setSelection(i);
            }
        }

        this.binding.taxiRadio.setOnClickListener(this::onTaxiSelected);
        this.binding.privateRadio.setOnClickListener(this::onTaxiDeselected);
        this.binding.submitButton.setOnClickListener(this::onSubmitClicked);
        this.binding.header.helpButton.setVisibility(View.VISIBLE);
        this.binding.header.helpButton.setOnClickListener(this::onHelpClicked);
        this.binding.header.nextButton.setOnClickListener(this::onNextClicked);
        // Five-step indicator, with step 3 marked as the current step.
        StepIndicator indicator = new StepIndicator(this, 5);
        indicator.setCurrentStep(3);
        this.binding.stepContainer.addView(indicator.getView());

        // Shown before the three loads start, so it covers them until dismissLoadingIfReady closes
        // it.
        this.loadingDialog.show();
        loadModels();
        loadCities();
        loadCarCatalog();
    }
}
