/*
 * A ScreenActivity subclass that adds nothing and inherits all behaviour.
 */
package com.belsavik.mobilebenefits.activity;

public class ClaimsRequiringReceiptsActivity extends ScreenActivity {
}
