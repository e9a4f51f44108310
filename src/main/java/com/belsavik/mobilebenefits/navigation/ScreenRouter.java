/*
 * Translates screen-name strings into ScreenType values, then turns a ScreenType into the activity
 * class that hosts a screen and the fragment that draws its content. A caller parses a name with
 * parseScreen or parseAccountScreen and passes the resulting type to getActivityClass and
 * createFragment. All four methods are static and keep no state, so they can be called in any
 * order. Each treats null as the generic case. The activity table and the fragment table list
 * different sets of types, so adding a screen means editing each table separately.
 */
package com.belsavik.mobilebenefits.navigation;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.BaseScreenActivity;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import com.belsavik.mobilebenefits.activity.ContactUsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardDetailsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardLostStolenActivity;
import com.belsavik.mobilebenefits.activity.DebitCardsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsUpdateActivity;
import com.belsavik.mobilebenefits.activity.HsaInvestmentsActivity;
import com.belsavik.mobilebenefits.activity.HsaTransactionAccountsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestLearnMoreActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestSettingsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyAutoInvestChangeActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyAutoInvestSuspendActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyCurrentElectionsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyCustomActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellAutoInvestChangeActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellAutoInvestSuspendActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellCurrentElectionsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellCustomActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignAndUpdateActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsSuccessActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToDollarSellActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToPercentSellActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferPercentToPercentSellActivity;
import com.belsavik.mobilebenefits.activity.NextReimbursementActivity;
import com.belsavik.mobilebenefits.activity.PostLoginResourcesActivity;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.WebViewActivity;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.fragment.ChartFragment;
import com.belsavik.mobilebenefits.fragment.ClaimsRequiringReceiptsFragment;
import com.belsavik.mobilebenefits.fragment.ContactUsFragment;
import com.belsavik.mobilebenefits.fragment.DebitCardDetailsFragment;
import com.belsavik.mobilebenefits.fragment.DebitCardLostStolenFragment;
import com.belsavik.mobilebenefits.fragment.DebitCardsFragment;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsFragment;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsUpdateFragment;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;
import com.belsavik.mobilebenefits.fragment.NextReimbursementFragment;
import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.fragment.ResourceDetailFragment;
import com.belsavik.mobilebenefits.fragment.ScreenFragment;
import com.belsavik.mobilebenefits.fragment.WebViewFragment;

/**
 * Holds only static lookups and no fields, so no instance is needed and nothing is shared between
 * calls.
 */
public class ScreenRouter {

    // Maps a navigation target name to the screen type; unknown names fall back to Generic.
    public static ScreenType parseScreen(String screenName) {
        // The null test has to come before the switch, because a switch on a null String throws
        // NullPointerException instead of reaching default.
        if (screenName == null) {
            return ScreenType.Generic;
        }
        // A String switch matches by equals, so matching is exact and case-sensitive: "Dashboard"
        // gives Dashboard, but "dashboard" or " Dashboard" falls through to Generic.
        switch (screenName) {
            case "Dashboard":
                return ScreenType.Dashboard;

            // Four different names collapse to Payees, so the returned type no longer tells the
            // caller which of them came in.
            case "DashboardExpensePayFromAccountGoToPayees":
            case "DashboardExpensePayEobMakePaymentToOptionPayAnotherProvider":
            case "FileClaimRequestPaymentWithPayee":
            case "FileClaimRequestPaymentByAccountWithPayee":
                return ScreenType.Payees;

            case "NewExpense":
                return ScreenType.CreateExpense;

            case "DashboardExpenseActionsUpdate":
                return ScreenType.EditExpense;

            case "Chart":
                return ScreenType.Chart;

            case "MessageCenterNextReimbursement":
                return ScreenType.NextReimbursement;

            // "MessageCenterMiddleScreenNextReimbursement" resolves to Account, while
            // "MessageCenterNextReimbursement" resolves to NextReimbursement. The two names lead
            // to different activities and fragments.
            case "Account":
            case "MessageCenterMiddleScreenNextReimbursement":
                return ScreenType.Account;

            case "DashboardExpensePayFromAccountGoToHsa":
                return ScreenType.HsaTransactionAccounts;

            case "MessageCenterReceiptsNeeded":
                return ScreenType.ClaimsRequiringReceipts;

            case "Agreement":
                return ScreenType.Agreement;

            // Nine names share Html, which leads to WebViewActivity and WebViewFragment. The
            // specific name is not carried in the returned type, so whatever content each page
            // needs has to reach the screen by some other route.
            case "MessageCenterExceedIrsContribution":
            case "HsaContributionOptionsBalance":
            case "HsaDistributionOptionsBalance":
            case "ViewReadOnlyAgreement":
            case "MessageCenterMiddleScreenExceedIrsContribution":
            case "MessageCenterMiddleScreenViewMore":
            case "AgreementsInterestInformation":
            case "AgreementsFeeSchedule":
            case "AnalyticsPrivacyPolicyLink":
                return ScreenType.Html;

            case "ScanAnEligibleExpenseItem":
                return ScreenType.ScanEligible;

            case "MessageCenterExpensesReady":
                return ScreenType.ExpensesReady;

            case "InvestmentsManageActionRealign":
                return ScreenType.InvestmentsRealign;

            case "InvestmentsAutoInvest":
                return ScreenType.InvestmentsAutoInvest;

            case "InvestmentsOneTimeTransferSellCurrentElections":
                return ScreenType.InvestmentsOneTimeTransferSellCurrentElections;

            case "InvestmentsOneTimeTransferBuyCurrentElections":
                return ScreenType.InvestmentsOneTimeTransferBuyCurrentElections;

            // Each custom one-time transfer has two accepted names, the "InvestmentsManage..."
            // form and the "InvestmentsOneTimeTransfer..." form, and both yield the same type.
            case "InvestmentsManageOneTimeSellCustom":
            case "InvestmentsOneTimeTransferSellCustom":
                return ScreenType.InvestmentsOneTimeTransferSellCustom;

            case "InvestmentsManageOneTimeBuyCustom":
            case "InvestmentsOneTimeTransferBuyCustom":
                return ScreenType.InvestmentsOneTimeTransferBuyCustom;

            case "InvestmentsOneTimeTransferSellAutoInvestChange":
                return ScreenType.InvestmentsOneTimeTransferSellAutoInvestChange;

            case "InvestmentsOneTimeTransferBuyAutoInvestChange":
                return ScreenType.InvestmentsOneTimeTransferBuyAutoInvestChange;

            case "InvestmentsOneTimeTransferSellAutoInvestSuspend":
                return ScreenType.InvestmentsOneTimeTransferSellAutoInvestSuspend;

            case "InvestmentsOneTimeTransferBuyAutoInvestSuspend":
                return ScreenType.InvestmentsOneTimeTransferBuyAutoInvestSuspend;

            // Here the name and the constant differ ("...HowItWorksLink" gives
            // InvestmentsAutoInvestLearnMore). A new name therefore always needs its own case and
            // is never matched to a constant automatically.
            case "InvestmentsOneTimeTransferAutoInvestHowItWorksLink":
                return ScreenType.InvestmentsAutoInvestLearnMore;

            // The three "InvestmentsManageTransferActionTransfer..." names map to the "...Sell"
            // transfer types, which then select the matching "...SellActivity" classes below.
            case "InvestmentsManageTransferActionTransferDollarToDollar":
                return ScreenType.InvestmentsTransferDollarToDollarSell;

            case "InvestmentsManageTransferActionTransferDollarToPercent":
                return ScreenType.InvestmentsTransferDollarToPercentSell;

            case "InvestmentsManageTransferActionTransferPercentToPercent":
                return ScreenType.InvestmentsTransferPercentToPercentSell;

            case "InvestmentsManageActionRealignAndUpdate":
                return ScreenType.InvestmentsRealignAndUpdate;

            // The empty string and any unlisted name end here. The caller gets Generic, which
            // leads to ScreenActivity and ScreenFragment.
            default:
                return ScreenType.Generic;
        }
    }

    /**
     * Returns a class bounded by BaseScreenActivity, so any result can be used as the target
     * activity. A null or unlisted type yields ScreenActivity.
     */
    public static Class<? extends BaseScreenActivity> getActivityClass(ScreenType screenType) {
        // Guards the enum switch below, which would throw NullPointerException on a null value.
        if (screenType == null) {
            return ScreenActivity.class;
        }
        // Example: parseScreen("ViewReadOnlyAgreement") gives Html, and Html picks WebViewActivity
        // here.
        switch (screenType) {
            case NextReimbursement:
            case NextReimbursementVeba:
            case NextReimbursementNonVeba:
                return NextReimbursementActivity.class;

            // Thirteen agreement and disclaimer types share AcceptDocumentActivity. createFragment
            // gives AcceptDocumentFragment to only three of them, and the other ten get
            // ScreenFragment there.
            case HsaContributionDisclaimer:
            case HsaDistributionDisclaimer:
            case RepaymentDisclaimer:
            case Agreement:
            case InvestmentsRealignDisclaimer:
            case InvestmentsRealignAndUpdateDisclaimer:
            case InvestmentsTransferDollarToDollarDisclaimer:
            case InvestmentsTransferDollarToPercentDisclaimer:
            case InvestmentsTransferPercentToPercentDisclaimer:
            case InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer:
            case InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer:
            case InvestmentsOneTimeTransferSellCustomDisclaimer:
            case InvestmentsOneTimeTransferBuyCustomDisclaimer:
                return AcceptDocumentActivity.class;

            // Dashboard, ExpensesReady and Payees all reach ResourceDetailActivity. createFragment
            // pairs the same three types with ResourceDetailFragment.
            case Dashboard:
                return ResourceDetailActivity.class;

            case Html:
                return WebViewActivity.class;
            case Chart:
                return ChartActivity.class;
            case CreateExpense:
                return ExpenseOptionsActivity.class;
            case EditExpense:
                return ExpenseOptionsUpdateActivity.class;
            case HsaTransactionAccounts:
                return HsaTransactionAccountsActivity.class;
            // Profile and ContactUs are never returned by parseScreen or parseAccountScreen, so
            // they reach this switch only when a caller passes the constant directly.
            case Profile:
                return ProfileActivity.class;
            case ScanEligible:
                return ScanEligibleActivity.class;
            case ExpensesReady:
                return ResourceDetailActivity.class;
            case ClaimsRequiringReceipts:
                return ClaimsRequiringReceiptsActivity.class;
            case Payees:
                return ResourceDetailActivity.class;
            case ContactUs:
                return ContactUsActivity.class;

            case HsaInvestments:
                return HsaInvestmentsActivity.class;
            case ReceiptOrganizer:
                return ReceiptOrganizerActivity.class;
            case DebitCardList:
                return DebitCardsActivity.class;

            case DebitCardDetails:
                return DebitCardDetailsActivity.class;

            case DebitCardLostStolen:
                return DebitCardLostStolenActivity.class;
            case PostLoginResources:
                return PostLoginResourcesActivity.class;
            // InvestmentsDashboard, InvestmentsAutoInvestSettings and InvestmentsSuccess likewise
            // have no name in either parser and must be requested by constant.
            case InvestmentsDashboard:
                return InvestmentsDashboardActivity.class;
            case InvestmentsRealign:
                return InvestmentsRealignActivity.class;
            case InvestmentsRealignAndUpdate:
                return InvestmentsRealignAndUpdateActivity.class;
            case InvestmentsAutoInvest:
                return InvestmentsAutoInvestActivity.class;
            case InvestmentsOneTimeTransferSellCurrentElections:
                return InvestmentsOneTimeTransferSellCurrentElectionsActivity.class;
            case InvestmentsOneTimeTransferBuyCurrentElections:
                return InvestmentsOneTimeTransferBuyCurrentElectionsActivity.class;
            case InvestmentsOneTimeTransferSellCustom:
                return InvestmentsOneTimeTransferSellCustomActivity.class;
            case InvestmentsOneTimeTransferBuyCustom:
                return InvestmentsOneTimeTransferBuyCustomActivity.class;
            case InvestmentsOneTimeTransferSellAutoInvestSuspend:
                return InvestmentsOneTimeTransferSellAutoInvestSuspendActivity.class;
            case InvestmentsOneTimeTransferBuyAutoInvestSuspend:
                return InvestmentsOneTimeTransferBuyAutoInvestSuspendActivity.class;
            case InvestmentsOneTimeTransferSellAutoInvestChange:
                return InvestmentsOneTimeTransferSellAutoInvestChangeActivity.class;
            case InvestmentsOneTimeTransferBuyAutoInvestChange:
                return InvestmentsOneTimeTransferBuyAutoInvestChangeActivity.class;
            case InvestmentsAutoInvestSettings:
                return InvestmentsAutoInvestSettingsActivity.class;
            case InvestmentsAutoInvestLearnMore:
                return InvestmentsAutoInvestLearnMoreActivity.class;
            case InvestmentsTransferDollarToDollarSell:
                return InvestmentsTransferDollarToDollarSellActivity.class;
            case InvestmentsTransferDollarToPercentSell:
                return InvestmentsTransferDollarToPercentSellActivity.class;
            case InvestmentsTransferPercentToPercentSell:
                return InvestmentsTransferPercentToPercentSellActivity.class;
            case InvestmentsSuccess:
                return InvestmentsSuccessActivity.class;
            // Generic and Account both land here, because Account has no case. "Account" and
            // "AccountDetails" therefore open ScreenActivity.
            default:
                return ScreenActivity.class;
        }
    }

    /**
     * Builds a new fragment on every call. The caller owns the instance and decides where to
     * attach it, and nothing here caches or reuses fragments.
     */
    public static Fragment createFragment(ScreenType screenType) {
        // Same null guard as in getActivityClass, giving the generic ScreenFragment.
        if (screenType == null) {
            return new ScreenFragment();
        }
        // Example: parseScreen("DashboardExpensePayFromAccountGoToHsa") gives
        // HsaTransactionAccounts, which produces HsaTransactionAccountsFragment here and
        // HsaTransactionAccountsActivity in getActivityClass.
        switch (screenType) {
            case ContactUs:
                return new ContactUsFragment();

            case Profile:
                return new ProfileFragment();

            // These are the same three types that share ResourceDetailActivity, so activity and
            // fragment stay paired for them.
            case Dashboard:
            case Payees:
            case ExpensesReady:
                return new ResourceDetailFragment();

            case CreateExpense:
                return new ExpenseOptionsFragment();

            case EditExpense:
                return new ExpenseOptionsUpdateFragment();

            case Chart:
                return new ChartFragment();

            case HsaTransactionAccounts:
                return new HsaTransactionAccountsFragment();

            case DebitCardList:
                return new DebitCardsFragment();

            case DebitCardDetails:
                return new DebitCardDetailsFragment();

            case DebitCardLostStolen:
                return new DebitCardLostStolenFragment();

            case ClaimsRequiringReceipts:
                return new ClaimsRequiringReceiptsFragment();

            case HsaInvestments:
                return new HsaInvestmentsFragment();

            // The three reimbursement variants share one fragment, just as they share
            // NextReimbursementActivity. Any difference between them has to come from something
            // other than the fragment class chosen here.
            case NextReimbursement:
            case NextReimbursementVeba:
            case NextReimbursementNonVeba:
                return new NextReimbursementFragment();

            case Html:
                return new WebViewFragment();

            // Only these three of the thirteen accept-document types get AcceptDocumentFragment.
            // The diamond lets the compiler infer the fragment's type argument.
            case HsaContributionDisclaimer:
            case HsaDistributionDisclaimer:
            case Agreement:
                return new AcceptDocumentFragment<>();
            // Every investment type, along with ScanEligible, ReceiptOrganizer,
            // PostLoginResources, Generic and Account, reaches this default and gets
            // ScreenFragment, even where getActivityClass picks a dedicated activity.
            default:
                return new ScreenFragment();
        }
    }

    // Only the account-details and dashboard targets are recognised here.
    public static ScreenType parseAccountScreen(String screenName) {
        // Null gives Generic, matching parseScreen, so a caller can treat either parser's null
        // result the same way.
        if (screenName == null) {
            return ScreenType.Generic;
        }
        // The accepted names differ from parseScreen. "AccountDetails" gives Account here but
        // Generic in parseScreen, and "Account" gives Account in parseScreen but Generic here.
        switch (screenName){
            case "Dashboard":
                return ScreenType.Dashboard;
            case "AccountDetails":
                return ScreenType.Account;
            // Every other name, including those parseScreen accepts such as "Chart", falls back to
            // Generic.
            default:
                return ScreenType.Generic;
        }
    }
}
