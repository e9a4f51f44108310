/*
 * A ScreenActivity with no code of its own; it inherits everything.
 */
package com.belsavik.mobilebenefits.activity;

public class ContactUsActivity extends ScreenActivity {
}
