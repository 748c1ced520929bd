/*
 * Actions a page path can map to; UrlRouter yields VISIT_DASHBOARD.
 */
package app.webflow;

public enum UrlAction {
  VISIT_DASHBOARD;
}
