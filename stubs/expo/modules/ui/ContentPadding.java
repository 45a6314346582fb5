// Stand-in for @expo/ui (not served as a package): a padding in whole dp, a record read from JS.
package expo.modules.ui;

public class ContentPadding {
    public Integer start;
    public Integer top;
    public Integer end;
    public Integer bottom;

    public Integer getStart() {
        return start;
    }

    public Integer getTop() {
        return top;
    }

    public Integer getEnd() {
        return end;
    }

    public Integer getBottom() {
        return bottom;
    }
}
