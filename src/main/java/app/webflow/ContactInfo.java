/*
 * Plain mutable record of one contact's string fields, such as names, email, mobile, account and
 * MIME type. Every field starts null and each getter returns whatever its setter last stored, with
 * no checks, so callers must expect null for anything not set.
 */
package app.webflow;

public class ContactInfo {
  /**
   * Fields are filled only through the setters below; no constructor fills them.
   */
  private String rawContactId = null;
  private String accountType = null;
  private String lastName = null;
  private String email = null;
  private String firstName = null;
  private String displayName = null;
  private String mimeType = null;
  private String mobile = null;
  /**
   * Held as a string, and stored and returned unchanged, including null.
   */
  private String selected = null;

  public String getDisplayName() {
    return displayName;
  }

  public String getAccountType() {
    return accountType;
  }

  public String getEmail() {
    return email;
  }

  public String getRawContactId() {
    return rawContactId;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getMobile() {
    return mobile;
  }

  public String getSelected() {
    return selected;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;

  }

  public void setAccountType(final String accountType) {
    this.accountType = accountType;

  }

  public void setEmail(final String email) {
    this.email = email;

  }

  public void setRawContactId(final String rawContactId) {
    this.rawContactId = rawContactId;

  }

  public void setFirstName(final String firstName) {
    this.firstName = firstName;

  }

  public void setLastName(final String lastName) {
    this.lastName = lastName;

  }

  public void setMimeType(final String mimeType) {
    this.mimeType = mimeType;

  }

  public void setMobile(final String mobile) {
    this.mobile = mobile;

  }

  public void setSelected(final String selected) {
    this.selected = selected;

  }

}
