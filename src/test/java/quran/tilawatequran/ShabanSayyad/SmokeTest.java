package quran.tilawatequran.ShabanSayyad;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        AppHost host = new AppHost();
        Audio431494 a = Robolectric.buildActivity(Audio431494.class).setup().get();
        host.run();
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("rows " + (r.getAdapter() == null ? -1 : r.getAdapter().getItemCount()));
        Podcast34739 p = Robolectric.buildActivity(Podcast34739.class).setup().get();
        host.run();
        r = (RecyclerView) p.findViewById(R.id.recycler);
        System.out.println("rows " + (r.getAdapter() == null ? -1 : r.getAdapter().getItemCount()));
    }
}
