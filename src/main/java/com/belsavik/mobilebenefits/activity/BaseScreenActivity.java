/*
 * Hosts, in a single container, the fragment that ScreenRouter makes for the intent's screen type,
 * and titles the activity from the intent.
 */
package com.belsavik.mobilebenefits.activity;

import android.os.Bundle;

import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;
import com.belsavik.mobilebenefits.navigation.ScreenRouter;

/**
 * Shows ScreenRouter's fragment for the screen type it was opened with.
 */
public class BaseScreenActivity extends ScreenNavigator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        setTitle(ScreenIntents.getTitle(this));
        // A restored activity gets its fragment back from saved state, so adding one again would
        // stack a second fragment. commitNow attaches it right away, so getScreenFragment works as
        // soon as onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.screen_container, ScreenRouter.createFragment(ScreenIntents.getType(this)))
                    .commitNow();
        }
    }

    /**
     * Null until the fragment is added. The cast expects a ScreenBaseFragment in the container.
     */
    public ScreenBaseFragment getScreenFragment() {
        return (ScreenBaseFragment) getSupportFragmentManager().findFragmentById(R.id.screen_container);
    }
}
