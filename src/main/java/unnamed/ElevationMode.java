package unnamed;

/** Which colour tokens an elevated container takes while active and while inactive. */
public final class ElevationMode {
    public final int activeToken;
    public final int inactiveToken;

    public ElevationMode(int activeToken, int inactiveToken) {
        this.activeToken = activeToken;
        this.inactiveToken = inactiveToken;
    }
}
