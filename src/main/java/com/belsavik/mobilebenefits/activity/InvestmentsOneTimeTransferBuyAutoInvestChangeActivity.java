/*
 * A ScreenActivity with no changes: same screen loading, submit and uploads.
 */
package com.belsavik.mobilebenefits.activity;

public class InvestmentsOneTimeTransferBuyAutoInvestChangeActivity extends ScreenActivity {
}
