/*
 * An empty ScreenActivity subclass; every behaviour comes from ScreenActivity.
 */
package com.belsavik.mobilebenefits.activity;

public class DebitCardLostStolenActivity extends ScreenActivity {
}
