/*
 * Maps a WebView page path to a UrlAction using regular expressions compiled once when the class
 * loads; resolve returns VISIT_DASHBOARD for a dashboard path and null for anything else.
 */
package app.webflow;

import java.util.regex.Pattern;

public abstract class UrlRouter {

  private static final Pattern dashboardPattern =
      Pattern.compile("(/welnotec)?/dashboard.html");
  private static final Pattern verifiedPattern = Pattern.compile("/signup/verify/validated.html");
  private static final Pattern addressPattern =
      Pattern.compile("/signup/completeProfile/address.html");
  private static final Pattern portfolioPattern = Pattern.compile("/signup/portfolio/selection.html");
  private static final Pattern verifyIdentityPattern = Pattern.compile("/signup/verifyIdentity.html");
  private static final Pattern selectBankPattern = Pattern.compile("/signup/selectBank.html");
  private static final Pattern linkAccountPattern = Pattern.compile("(.*)/linkAccount/pending(.*)");
  private static final Pattern fundConfirmPattern = Pattern.compile("(.*)/fund(.*)/(?!skipped)(.*)/confirm.html");

  /**
   * matches() requires the whole path to match. "/welnotec/dashboard.html" and "/dashboard.html"
   * resolve, but any extra prefix or a query string returns null.
   */
  public static UrlAction resolve(final String path) {
    if (dashboardPattern.matcher(path).matches())
      return UrlAction.VISIT_DASHBOARD;
    // No route is signaled by null rather than an exception, so callers must null-check; an empty
    // path also lands here.
    return null;
  }
}
