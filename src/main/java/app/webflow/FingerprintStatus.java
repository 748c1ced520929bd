/*
 * Three states a fingerprint setting can report: enabled, disabled or not available.
 */
package app.webflow;

public enum FingerprintStatus {
  ENABLED, DISABLED, NOT_AVAILABLE;
}
