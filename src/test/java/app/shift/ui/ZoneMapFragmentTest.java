package app.shift.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import app.binding.LinearFlexCornerBinding;
import app.state.GlobalState;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalsalix.onedrv.onedrive.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.ScreenFixture;

/** The zone map: its tabs, the queue button refused while the service is off, pressing dispatch when on; the car's marker. */
@RunWith(RobolectricTestRunner.class)
public class ZoneMapFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void theQueueButtonIsRefusedWhileTheServiceIsOffAndDispatchesWhenOn() throws Exception {
        ZoneMapFragment screen = new ZoneMapFragment();
        fixture.main(screen);
        assertEquals("車輛清單", ((TextView) screen.requireView().findViewById(R.id.queueTab)).getText().toString());
        LinearFlexCornerBinding bar = LinearFlexCornerBinding.bind(screen.requireView().findViewById(R.id.linearLayout6));

        GlobalState.dutyStatus = 1;
        bar.iconImage.performClick();
        assertEquals("請於首頁啟動服務，才可進退班",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(bar.iconImage.isEnabled());

        GlobalState.dutyStatus = 0;
        GlobalState.fareType = 0;
        bar.iconImage.performClick();
        assertFalse(bar.iconImage.isEnabled());
    }

    private static Object fake(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Play services' map (which doesn't load under Robolectric) as the screen draws on it: the markers are kept. */
    private static GoogleMap map(List<MarkerOptions> markers) {
        InvocationHandler none = (proxy, method, args) -> method.getName().startsWith("new") ? ObjectWrapper.wrap(method.getName())
                : method.getReturnType() == boolean.class ? false : method.getReturnType() == float.class ? 0f : null;
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class, none));
        Object settings = fake(IUiSettingsDelegate.class, none);
        return new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            return method.getName().equals("getUiSettings") ? settings : none.invoke(proxy, method, args);
        }));
    }

    @Test
    public void theCarsMarkerStandsAtTheDevicesPosition() throws Exception {
        ZoneMapFragment screen = new ZoneMapFragment();
        fixture.main(screen);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.517);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        List<MarkerOptions> markers = new ArrayList<>();
        try {
            screen.onMapReady(map(markers));
        } finally {
            ReflectionHelpers.setStaticField(CameraUpdateFactory.class, "zza", null);
        }
        assertEquals(new LatLng(25.0478, 121.517), markers.get(0).getPosition());
    }
}
