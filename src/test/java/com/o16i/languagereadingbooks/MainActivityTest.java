/*
 * Checks that each bottom-navigation tab puts its own list in the container. The written tab shows
 * three books at start, then the audio and menu lists appear after switching, and the written list
 * is gone once another tab is shown.
 */
package com.o16i.languagereadingbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabShowsItsFragmentsList() {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        BottomNavigationView navigation = activity.findViewById(R.id.mainNavigation);

        ListView books = activity.findViewById(R.id.booksListView);
        assertEquals(3, books.getAdapter().getCount());

        navigation.setSelectedItemId(R.id.navigationAudio);
        // The fragment replace commits later, so the looper is stepped until the new fragment's
        // view exists.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.audioBooksListView) != null);

        navigation.setSelectedItemId(R.id.navigationMenu);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.menuListView) != null);
        ListView menu = activity.findViewById(R.id.menuListView);
        // The menu list has five rows, and the written tab's list has been removed from the
        // window.
        assertEquals(5, menu.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.booksListView) == null);
    }
}
