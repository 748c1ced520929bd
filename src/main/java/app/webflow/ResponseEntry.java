/*
 * Plain mutable holder pairing an integer status code with a body string.
 */
package app.webflow;

public class ResponseEntry {
    public int statusCode;
    public String body;
}
