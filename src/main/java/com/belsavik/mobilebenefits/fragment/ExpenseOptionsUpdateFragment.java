/*
 * A ScreenFragment with no changes: binds and posts screens like ScreenBaseFragment.
 */
package com.belsavik.mobilebenefits.fragment;

public class ExpenseOptionsUpdateFragment extends ScreenFragment {
}
