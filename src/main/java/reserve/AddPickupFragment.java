/*
 * Lets the user choose a pickup address through a suggestion search and a date-then-time picker,
 * then writes both into the shared TripState and runs EbillExecTask. Typing in searchInput runs
 * cityAdapter.search and shows the list. Tapping a suggestion resolves its details on
 * DETAIL_EXECUTOR, and onPlaceSelected stores the address and coordinates and enables the action
 * button. onSubmit saves the selection into tripSession and starts fetchWithRetry. onAttach must
 * run first, since it creates the loading dialog and reads needClearVoucher; onViewCreated then
 * needs the binding from onCreateView and sets tripSession and the default time.
 */
package reserve;

import app.binding.SearchPanelBinding;

import app.state.GlobalState;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import address.Address;
import address.PlaceInfo;

import app.dialog.OrderCompleteDialogs;

import app.fare.EbillExecTask;

import app.net2.TripState;

import search.DetailLoadTask;

import suggest.SuggestionAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import loading.DialogFactory;

/**
 * 新增代叫車輛的輸入地址與時間放大鏡搜尋
 */
public class AddPickupFragment extends BaseMainFragment{

    /**
     * Static, so every instance of this fragment shares one worker thread, and detail lookups from
     * quick successive taps run one after another in tap order.
     */
    private static final ExecutorService DETAIL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Assigned in onViewCreated from GlobalState; onSubmit and onConfirmClicked both rely on it
     * being set by then.
     */
    private TripState tripSession;
    private MainActivity activity;
    private SearchPanelBinding binding;
    private Dialog loadingDialog;
    private SuggestionAdapter cityAdapter;

    /**
     * Hold the last place that onPlaceSelected resolved; clearSelection resets them to an empty
     * string and 0,0. Only onPlaceSelected enables actionButton, so onSubmit normally sees a
     * resolved place.
     */
    private String address;
    private double latitude, longitude;
    /**
     * Formats in the device's default locale and time zone, both for the default time and for a
     * picked one.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Epoch milliseconds; stays 0 only until onViewCreated replaces it with the default.
     */
    private long selectedTime = 0;

    /**
     * Read from the "needClearVoucher" argument in onAttach; when true, tripSession is cleared
     * after the task ends, whether it succeeded or failed every attempt.
     */
    private boolean needClearVoucher = false;

    /**
     * The same Calendar is handed to onDateSet, so the hour and minute of currentTime survive the
     * date choice until the time picker changes them. Calendar.MONTH is zero-based, which is what
     * DatePickerDialog expects.
     */
    private void showDatePicker(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this.activity,
                (view, year1, monthOfYear, dayOfMonth) -> onDateSet(calendar, view, year1, monthOfYear, dayOfMonth),
                year, month, day);
        datePickerDialog.show();
    }

    /**
     * Opens on the calendar's hour and minute in 12-hour display (false); for example, 14:05
     * appears as 2:05 PM.
     */
    private void showTimePicker(long dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // 使用Lambda表達式處理時間選擇結果
        TimePickerDialog timePickerDialog = new TimePickerDialog(this.activity,
                (view, hourOfDay, minuteOfHour) -> onTimeSet(calendar, view, hourOfDay, minuteOfHour),
                hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * onSubmit starts this with 0, and each failure with a count below 3 retries at once with no
     * delay. So there are at most four runs, and the error text is never shown.
     */
    private void fetchWithRetry(final int retryCount) {
        new EbillExecTask(this.activity, this.tripSession, new AsyncTaskCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // goHome runs on success and on final failure alike.
                activity.goHome();
                if (needClearVoucher) {
                    tripSession.clear(activity);
                }
            }

            @Override
            public void onFail(String error) {
                // Trace: run 0 fails, then run 1, then run 2, then run 3; at 3 the else branch
                // ends the flow the same way success does.
                if (retryCount < 3) {
                    fetchWithRetry(retryCount + 1);
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    activity.goHome();
                    if (needClearVoucher) {
                        tripSession.clear(activity);
                    }
                }
            }
        }).execute();
    }

    /**
     * activity is set in onAttach, so it is normally present here; the adapter must exist before
     * the TextWatcher from setupSearch calls search.
     */
    private void setupList() {
        if (activity == null) return;
        cityAdapter = new SuggestionAdapter(activity);
        binding.list.setAdapter(cityAdapter);
    }

    /**
     * Bound to the footer's back button: the activity navigates back first, then the completion
     * dialog for tripSession is shown on the activity.
     */
    private void onConfirmClicked(View view) {
        this.activity.goBack();
        OrderCompleteDialogs.createCompletionDialog(activity, tripSession).show();
    }

    /**
     * Does nothing once the fragment is detached; otherwise it starts the date-then-time chain
     * from the current selectedTime.
     */
    private void onDateClicked(View view) {
        if (this.getActivity() == null) return;

        this.showDatePicker(this.selectedTime);
    }

    /**
     * setText("") also fires the TextWatcher, which hides the list and disables the button for an
     * empty string.
     */
    private void clearSelection() {
        this.address = "";
        this.latitude = 0;
        this.longitude = 0;
        this.binding.searchInput.setText("");
        this.binding.list.setVisibility(View.GONE);
        this.binding.actionButton.setEnabled(false);
        this.binding.actionButton.setAlpha(0.2f);
    }

    /**
     * The selection is written into tripSession before the task starts, because the task is given
     * that same tripSession.
     */
    private void onSubmit(View view) {
        this.tripSession.setHailWithAddress(activity, latitude, longitude, selectedTime, address);
        this.loadingDialog.show();
        this.fetchWithRetry(0);
    }

    /**
     * Callback from DetailLoadTask. A null Address leaves the button disabled and puts the minor
     * text in the input, and that setText triggers a new search through the TextWatcher.
     */
    private void onPlaceSelected(PlaceInfo place, Address address) {
        if (address != null) {
            // 當 Address 不為 null 時的操作
            this.binding.list.setVisibility(View.GONE);
            this.address = address.getAddress();
            this.latitude = address.getLatitude();
            this.longitude = address.getLongitude();
            this.binding.actionButton.setEnabled(true);
            this.binding.actionButton.setAlpha(1.0f);
        } else {
            // 當 Address 為 null 時的操作
            this.binding.searchInput.setText(place.getMinor());
        }
    }

    /**
     * The lookup starts before setText, but its result arrives asynchronously. The setText fires
     * the TextWatcher, which disables the button and shows the list; onPlaceSelected later hides
     * it again. An empty major falls back to the minor text.
     */
    private void onSuggestionClicked(View view, int position) {
        PlaceInfo selectedPlace = (PlaceInfo) this.cityAdapter.getItem(position);
        if (selectedPlace != null) {
            // Each click runs the detail lookup on one shared single-thread executor.
            new DetailLoadTask(selectedPlace, result -> onPlaceSelected(selectedPlace, (Address) result)).executeOnExecutor(DETAIL_EXECUTOR, new String[0]);
            this.binding.searchInput.setText(!selectedPlace.getMajor().isEmpty() ? selectedPlace.getMajor() : selectedPlace.getMinor());
        }
    }

    /**
     * set(year, month, day) leaves the hour and minute untouched, so the time picker opens on the
     * previously chosen time of day.
     */
    private void onDateSet(Calendar calendar, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        showTimePicker(calendar.getTimeInMillis());
    }

    /**
     * Seconds are zeroed, but milliseconds are kept from the starting time. For example, picking
     * 2:30 PM on 2024-05-01 shows "2024-05-01 14:30".
     */
    private void onTimeSet(Calendar calendar, TimePicker view, int hourOfDay, int minuteOfHour) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfHour);
        calendar.set(Calendar.SECOND, 0);
        this.selectedTime = calendar.getTimeInMillis();
        this.binding.resultText.setText(this.dateFormat.format(new Date(this.selectedTime)));
    }

    /**
     * Any edit, including those made by code, disables submit until a new place resolves; empty
     * text hides the list and skips the search.
     */
    private void setupSearch() {
        this.binding.searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.actionButton.setEnabled(false);
                binding.actionButton.setAlpha(0.2f);
                binding.list.setVisibility(s.length() <= 0 ? View.GONE : View.VISIBLE);
                if (s.length() > 0) {
                    cityAdapter.search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // List taps go through the adapter's positions to onSuggestionClicked.
        this.binding.list.setOnItemClickListener((view, position) -> onSuggestionClicked(view, position));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not MainActivity.
        this.activity = (MainActivity) context;
        Bundle bundle = this.getArguments();
        // Created here so the dialog exists before onSubmit or the task callbacks use it.
        this.loadingDialog = DialogFactory.createLoadingDialog(activity);
        if (bundle != null) {
            needClearVoucher = bundle.getBoolean("needClearVoucher", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToParent is false; the fragment framework adds the returned root itself.
        this.binding = SearchPanelBinding.inflate(inflater, container, false);

        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup search
        setupSearch();
        // Setup list
        setupList();

        this.binding.footer.titleText.setText("補上車地");

        // The footer's back button confirms the order rather than only leaving the screen.
        this.binding.footer.backButton.setOnClickListener(clicked -> onConfirmClicked(clicked));

        tripSession = GlobalState.getSettingsStore();
        // 設置默認時間
        selectedTime = tripSession.getTime() - (30 * 60 * 1000);
        this.binding.resultText.setText(this.dateFormat.format(new Date(selectedTime)));

        // 設置日期和時間選擇監聽器
        this.binding.resultText.setOnClickListener(clicked -> onDateClicked(clicked));
        // The clear control resets the address, coordinates and button state, not only the text.
        this.binding.searchInput.setOnClearListener(() -> clearSelection());
        this.binding.actionButton.setOnClickListener(clicked -> onSubmit(clicked));
    }
}
