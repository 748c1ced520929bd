package app.webflow;

public class ResponseEntry {
    public int value;
    public String label;
}
