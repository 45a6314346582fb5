package unnamed;

/** Supplies the coordinator of a layout. */
public final class Supplier {
    private final Coordinator coordinator;

    public Supplier(Coordinator coordinator) {
        this.coordinator = coordinator;
    }

    public Coordinator getCoordinator() {
        return coordinator;
    }
}
