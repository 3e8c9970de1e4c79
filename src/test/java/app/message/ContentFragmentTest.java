package app.message;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A message page of plain text: the "content" argument is shown, an empty one leaves the layout's text. */
@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {
    private TextView open(String content) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContentFragment page = new ContentFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return app.binding.ConstraintTextBinding.bind(page.requireView()).messageText;
    }

    @Test
    public void showsTheContentAndKeepsTheLayoutsTextForNone() {
        assertEquals("明日起新路線", open("明日起新路線").getText().toString());
        CharSequence layoutText = app.binding.ConstraintTextBinding.inflate(
                Robolectric.buildActivity(AppCompatActivity.class).setup().get().getLayoutInflater(), null, false).messageText.getText();
        assertEquals(layoutText.toString(), open("").getText().toString());
    }
}
