package unnamed;

/** A session, and what saves its state, if anything. */
public class Session {
    public Bundler bundler;
}
