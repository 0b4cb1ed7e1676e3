/*
 * Checks CustomAdapter through a real ListView. Items are shown with an initial capital and the
 * rest in lower case, a row tap checks that row alone, and UpdateData swaps the items. When a
 * current language is given, that row starts checked and taps change nothing.
 */
package app.com.arresto.arresto_connect.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.com.arresto.arresto_connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustomAdapterTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ListView show(CustomAdapter adapter) {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling lets the ListView lay out its rows, and getChildAt sees only rows that were laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void tap(ListView list, int row) {
        list.getChildAt(row).performClick();
        // Idles so that any relayout after the click is done before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows' texts, the checked one marked with a star. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText())
                    .append(((RadioButton) list.getChildAt(i).findViewById(R.id.check_btn)).isChecked() ? "* " : " ");
        }
        // Each row adds its text and then "* " or " ". Daily, Weekly and a checked Monthly
        // therefore give "Daily Weekly Monthly* ", and trim drops the last space.
        return rows.toString().trim();
    }

    @Test
    public void tapChecksOneRowAndUpdateDataShowsNewItems() {
        CustomAdapter adapter = new CustomAdapter(activity, Arrays.asList("daily", "WEEKLY", "mOnThLy"));
        ListView list = show(adapter);
        assertEquals("Daily Weekly Monthly", rows(list));
        // The radio button is not clickable, so a tap lands on the row itself.
        assertFalse(list.getChildAt(0).findViewById(R.id.check_btn).isClickable());

        tap(list, 0);
        tap(list, 2);
        // Tapping row 0 and then row 2 leaves only row 2 checked.
        assertEquals("Daily Weekly Monthly*", rows(list));
        tap(list, 2);
        // Tapping the checked row again keeps it checked rather than clearing it.
        assertEquals("Daily Weekly Monthly*", rows(list));

        adapter.UpdateData(Arrays.asList("hourly", "never"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hourly Never", rows(list));
    }

    @Test
    public void languageModeChecksCurrentLanguageAndIgnoresTaps() {
        // The item is "ENGLISH", but the row shown as "English" starts checked.
        ListView list = show(new CustomAdapter(activity, Arrays.asList("ENGLISH", "HINDI"), "English"));
        assertEquals("English* Hindi", rows(list));
        tap(list, 1);
        assertEquals("English* Hindi", rows(list));
    }
}
