/*
 * Hosts three tab fragments in one container and swaps them with a fragment replace on every
 * bottom-navigation selection, building a fresh fragment each time. The written-books tab is shown
 * on first launch. After recreation the fragment manager restores the last fragment itself.
 */
package com.o16i.languagereadingbooks;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.o16i.languagereadingbooks.ui.audio.AudioFragment;
import com.o16i.languagereadingbooks.ui.menu.MenuFragment;
import com.o16i.languagereadingbooks.ui.written.WrittenFragment;

/**
 * The launcher activity: three tabs, the written books, the audiobooks and the menu, one
 * fragment each.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigationView = findViewById(R.id.mainNavigation);
        // Any item other than the audio and menu ids falls through to the written books tab, so
        // the written tab's own id needs no branch of its own. Returning true marks the tapped
        // item as selected.
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.navigationAudio) {
                    showFragment(new AudioFragment());
                } else if (item.getItemId() == R.id.navigationMenu) {
                    showFragment(new MenuFragment());
                } else {
                    showFragment(new WrittenFragment());
                }
                return true;
            }
        });

        // Skipped on recreation because the fragment manager restores the fragment it had, and
        // adding one here would replace it with the written tab.
        if (savedInstanceState == null) {
            showFragment(new WrittenFragment());
        }
    }

    /**
     * replace removes whatever fragment is in the container, so only one tab's fragment exists at
     * a time. The commit is not immediate and runs later on the main thread.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
    }
}
