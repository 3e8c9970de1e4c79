package app.support;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's own screens (the main screen and the registration steps). */
public abstract class BaseActivity extends AppCompatActivity {
}
