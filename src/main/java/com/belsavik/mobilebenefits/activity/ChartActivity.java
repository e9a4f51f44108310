/*
 * A ScreenActivity with nothing of its own; it inherits all behaviour.
 */
package com.belsavik.mobilebenefits.activity;

public class ChartActivity extends ScreenActivity {
}
