package unnamed;

/** Base of the wrappers around a reflective member. */
public abstract class ReflectMemberBase {
}
