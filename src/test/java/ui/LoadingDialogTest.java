package ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.LoadingStatusBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    private LoadingStatusBinding show(Bundle args) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "loading");
        shadowOf(Looper.getMainLooper()).idle();
        return LoadingStatusBinding.bind(dialog.getView());
    }

    @Test
    public void showsTheTextArgument() {
        Bundle args = new Bundle();
        args.putString("text", "上傳中");
        assertEquals("上傳中", show(args).detailText.getText().toString());
    }

    @Test
    public void argumentsWithoutTextShowTheDefault() {
        assertEquals("請稍後...", show(new Bundle()).detailText.getText().toString());
    }
}
