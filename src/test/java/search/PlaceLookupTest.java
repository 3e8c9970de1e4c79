package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import address.Address;
import address.PlaceInfo;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.LocalBackend;

/** The address search jobs: place suggestions for a typed text, then one place's detail. */
@RunWith(RobolectricTestRunner.class)
public class PlaceLookupTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private static <T> T await(AtomicReference<T> ref, boolean[] done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done[0] && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("callback ran", done[0]);
        return ref.get();
    }

    private ArrayList<PlaceInfo> search(String text) throws Exception {
        AtomicReference<ArrayList<PlaceInfo>> got = new AtomicReference<>();
        boolean[] done = {false};
        PlaceSearchTask task = new PlaceSearchTask(result -> {
            got.set((ArrayList<PlaceInfo>) result);
            done[0] = true;
        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor(),
                (Object[]) new PlaceSearchTask.PlaceQuery[] {task.new PlaceQuery(text)});
        return await(got, done);
    }

    private Address detail(PlaceInfo place) throws Exception {
        AtomicReference<Address> got = new AtomicReference<>();
        boolean[] done = {false};
        new DetailLoadTask(place, result -> {
            got.set((Address) result);
            done[0] = true;
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        return await(got, done);
    }

    @Test
    public void searchListsThePlacesTheServerFinds() throws Exception {
        backend.reply("{\"Results\":[{\"Display\":{\"Major\":\"台北車站\",\"Minor\":\"中正區\"},"
                + "\"PlaceInfo\":{\"PlaceId\":\"P1\",\"Property\":\"poi\",\"DetailNext\":\"https://maps.example/detail/P1\"}},"
                + "{\"Display\":{\"Major\":\"broken\"}}]}");
        ArrayList<PlaceInfo> places = search("台北 車站");

        assertTrue(backend.uri(), backend.uri().startsWith("/api/place/v4.0/search?Text=%E5%8F%B0%E5%8C%97%20"));
        // The entry without PlaceInfo is skipped.
        assertEquals(1, places.size());
        assertEquals("台北車站", places.get(0).getMajor());
        assertEquals("P1", places.get(0).getPlaceId());
    }

    @Test
    public void searchWithoutResultsOffersTheTypedTextWithTheNoResultsLink() throws Exception {
        backend.reply("{\"Results\":[],\"NoResultsNext\":\"https://maps.example/detail/typed\"}");
        ArrayList<PlaceInfo> places = search("某處");

        assertEquals(1, places.size());
        assertEquals("某處", places.get(0).getMinor());
        assertEquals("https://maps.example/detail/typed", places.get(0).getDetailNext());
    }

    @Test
    public void searchFailureGivesAnEmptyList() throws Exception {
        backend.reply("not json");
        assertEquals(0, search("x").size());
    }

    @Test
    public void detailOfAPlaceGivesItsAddressAndPosition() throws Exception {
        backend.reply("{\"AddressComponent\":{\"City\":\"台北市\",\"CityArea\":\"中正區\",\"Street\":\"忠孝西路\",\"StreetNumber\":\"1號\"},"
                + "\"Location\":{\"Lat\":25.0478,\"Lng\":121.517},\"Navi\":\"poi\"}");
        Address address = detail(new PlaceInfo("台北車站", "https://maps.example/detail/P1"));

        assertEquals("/detail/P1", backend.uri());
        // No Full and no Address field: the parts are joined.
        assertEquals("台北市中正區忠孝西路1號", address.getDisplayName());
        assertEquals(25.0478, address.getLatitude(), 1e-9);
        assertEquals(121.517, address.getLongitude(), 1e-9);
        assertEquals("poi", address.getNaviType());
    }

    @Test
    public void detailWithoutLocationGivesNull() throws Exception {
        backend.reply("{\"AddressComponent\":{}}");
        assertNull(detail(new PlaceInfo("x", "https://maps.example/detail/none")));
    }
}
