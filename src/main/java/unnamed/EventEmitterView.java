package unnamed;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/** A view that sends events to JS through the target its delegate holds. */
public class EventEmitterView {
    public static final KProperty[] delegatedProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(EventEmitterView.class, "eventTarget", "getEventTarget()Ljava/lang/Object;", 0))
    };
    public final ValueDelegate eventTarget = new ValueDelegate();
}
