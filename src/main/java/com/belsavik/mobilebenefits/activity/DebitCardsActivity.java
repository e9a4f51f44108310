/*
 * A ScreenActivity adding nothing; it runs on inherited behaviour only.
 */
package com.belsavik.mobilebenefits.activity;

public class DebitCardsActivity extends ScreenActivity {
}
