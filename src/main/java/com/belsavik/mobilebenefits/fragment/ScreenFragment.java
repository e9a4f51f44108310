package com.belsavik.mobilebenefits.fragment;

/**
 * Adds nothing to ScreenBaseFragment; the other screen fragments shown extend it.
 */
public class ScreenFragment extends ScreenBaseFragment {
}
