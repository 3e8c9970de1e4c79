package app.binding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The register screens' bindings inflate their layouts, custom views and header rows included. */
@RunWith(RobolectricTestRunner.class)
public class PanelBindingsTest {

    private LayoutInflater inflater() {
        return LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
    }

    @Test
    public void infoPanelRootIsTheContentViewAndHoldsTheBanner() {
        InfoPanelBinding binding = InfoPanelBinding.inflate(inflater());

        assertSame(binding.getRoot(), binding.layoutFirst);
        assertSame(binding.headerBar.actionButton, binding.layoutFirst.findViewById(R.id.info_panel_header_bar_action_button));
        assertSame(binding.textFour, binding.layoutFirst.findViewById(R.id.info_panel_text_four));
        assertNotNull(binding.layoutFirst.findViewById(R.id.banner_layout));
    }

    @Test
    public void detailsPanelBindsCardsLoadingViewsAndToolbar() {
        DetailsPanelBinding binding = DetailsPanelBinding.inflate(inflater());

        assertSame(binding.pbCarLicenseLoading, binding.getRoot().findViewById(R.id.details_panel_pb_car_license_loading));
        assertSame(binding.cardTaxiLicense, binding.getRoot().findViewById(R.id.details_panel_card_taxi_license));
        assertSame(binding.toolbar.btnHelp, binding.getRoot().findViewById(R.id.details_panel_toolbar_btn_help));
    }
}
