package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class WebViewActivityTest extends AppCase {

    @Test
    public void firstStartShowsOneWebTabAndSettingsThatAnOutsideTapKeeps() {
        start(null, null);
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals("Web", activity.pagerAdapter.getPageTitle(0));
        assertTrue(activity.pagerAdapter.getItem(0) instanceof MainWebviewFragment);
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertTrue(dialog() instanceof UrlInputDialog);
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelableOnTouchOutside());
        assertEquals("Phone Edition Inställningar",
                ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());
    }
}
