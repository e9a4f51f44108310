/*
 * A ScreenActivity that adds no members; all behaviour is inherited.
 */
package com.belsavik.mobilebenefits.activity;

public class DebitCardDetailsActivity extends ScreenActivity {
}
