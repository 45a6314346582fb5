package unnamed;

/** An activity that keeps a state for the views it shows. */
public interface ActivityHost {
    ActivityStateHolder activityState();
}
