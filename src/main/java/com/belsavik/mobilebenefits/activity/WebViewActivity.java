/*
 * A screen activity that adds no members to ScreenActivity.
 */
package com.belsavik.mobilebenefits.activity;

public class WebViewActivity extends ScreenActivity {
}
