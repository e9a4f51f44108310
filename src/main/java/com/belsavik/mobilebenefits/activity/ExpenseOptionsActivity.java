/*
 * A ScreenActivity with no own members; it inherits all behaviour.
 */
package com.belsavik.mobilebenefits.activity;

public class ExpenseOptionsActivity extends ScreenActivity {
}
