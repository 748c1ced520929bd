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
    private static final Pattern depositConfirmPattern = Pattern.compile("(.*)/fund(.*)/(?!skipped)(.*)/confirm.html");

    public static PageEvent classify(String pathname) {
        if (softLeadPattern.matcher(pathname).matches()) {
            return PageEvent.SOFT_LEAD;
        }
        if (hotLeadPattern.matcher(pathname).matches()) {
            return PageEvent.HOT_LEAD;
        }
        if (subscriptionSuccessPattern.matcher(pathname).matches()
                || subscriptionPattern.matcher(pathname).matches()) {
            return PageEvent.SUBSCRIPTION_STARTED;
        }
        if (profileAddressPattern.matcher(pathname).matches()) {
            return PageEvent.PROFILE_IDENTITY;
        }
        if (portfolioSelectionPattern.matcher(pathname).matches()) {
            return PageEvent.SELECT_PORTFOLIO;
        }
        if (verifyIdentityPattern.matcher(pathname).matches()) {
            return PageEvent.VERIFY_IDENTITY;
        }
        if (selectBankPattern.matcher(pathname).matches()) {
            return PageEvent.SELECT_BANK;
        }
        if (bankLinkedPattern.matcher(pathname).matches()) {
            return PageEvent.BANK_LINKED;
        }
        if (depositConfirmPattern.matcher(pathname).matches()) {
            return PageEvent.DEPOSIT_DONE;
        }
        return null;
    }
}
