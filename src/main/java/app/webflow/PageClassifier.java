/*
 * Maps a URL path to a signup-funnel stage by testing fixed regular expressions in a set order and
 * returning the first stage that fits, or null when none does. Each pattern must match the whole
 * path, so most of them name one specific page. The bank-link and deposit patterns allow any text
 * around their key parts.
 */
package app.webflow;

import java.util.regex.Pattern;

public abstract class PageClassifier {

    private static final Pattern softLeadPattern = Pattern.compile("/signup/verifyEmail.html");
    private static final Pattern hotLeadPattern = Pattern.compile("/signup/verify/validated.html");
    private static final Pattern subscriptionSuccessPattern = Pattern.compile("/signup/subscription/success.html");
    private static final Pattern subscriptionPattern = Pattern.compile("/subscription/success.html");
    private static final Pattern profileAddressPattern = Pattern.compile("/signup/completeProfile/address.html");
    private static final Pattern portfolioSelectionPattern = Pattern.compile("/signup/portfolio/selection.html");
    private static final Pattern verifyIdentityPattern = Pattern.compile("/signup/verifyIdentity.html");
    private static final Pattern selectBankPattern = Pattern.compile("/signup/selectBank.html");
    private static final Pattern bankLinkedPattern = Pattern.compile("(.*)/linkAccount/pending(.*)");
    /**
     * Needs /fund somewhere, then a later part ending the path in /confirm.html. The lookahead
     * rejects skipped straight after the slash, so /fund/ach/confirm.html matches and
     * /fund/skipped/confirm.html does not.
     */
    private static final Pattern depositConfirmPattern = Pattern.compile("(.*)/fund(.*)/(?!skipped)(.*)/confirm.html");

    public static LeadStage classify(String pathname) {
        if (softLeadPattern.matcher(pathname).matches()) {
            return LeadStage.SOFT_LEAD;
        }
        if (hotLeadPattern.matcher(pathname).matches()) {
            return LeadStage.HOT_LEAD;
        }
        // The signup success page and the plain success page both count as the same stage.
        if (subscriptionSuccessPattern.matcher(pathname).matches()
                || subscriptionPattern.matcher(pathname).matches()) {
            return LeadStage.SUBSCRIPTION_STARTED;
        }
        if (profileAddressPattern.matcher(pathname).matches()) {
            return LeadStage.PROFILE_IDENTITY;
        }
        if (portfolioSelectionPattern.matcher(pathname).matches()) {
            return LeadStage.SELECT_PORTFOLIO;
        }
        if (verifyIdentityPattern.matcher(pathname).matches()) {
            return LeadStage.VERIFY_IDENTITY;
        }
        if (selectBankPattern.matcher(pathname).matches()) {
            return LeadStage.SELECT_BANK;
        }
        if (bankLinkedPattern.matcher(pathname).matches()) {
            return LeadStage.BANK_LINKED;
        }
        if (depositConfirmPattern.matcher(pathname).matches()) {
            return LeadStage.DEPOSIT_DONE;
        }
        return null;
    }
}
