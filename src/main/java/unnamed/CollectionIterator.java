/*
 * One iterator type serves three views of a multimap that keeps a value collection per key, chosen
 * by kind: map entries, keys, or the elements of one wrapped collection. Iteration goes to an
 * inner iterator. remove also keeps the shared MapMultimap.totalSize in step by subtracting
 * however many values were dropped. lastReturned has two roles. In kinds 0 and 1 it records what
 * the last next() produced, for use by remove. In kind 2 it is the delegate seen at construction.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CollectionIterator implements Iterator {
    public final Iterator iterator;
    // 0: entries of a map view, 1: keys of a key set view, 2: elements of a wrapped collection
    public final int kind;
    /**
     * The AsMapView, KeySetView or WrappedCollection that matches kind; each branch casts it back
     * to that type.
     */
    public final Object owner;
    public Object lastReturned;

    public CollectionIterator(WrappedCollection wrapped) {
        this.kind = 2;
        this.owner = wrapped;
        Collection collection = wrapped.delegate;
        this.lastReturned = collection;
        this.iterator = collection instanceof List ? ((List) collection).listIterator() : collection.iterator();
    }

    /**
     * refreshIfEmpty runs first so the owner can settle its delegate. If the delegate is then not
     * the same instance captured at construction, Checker.concurrentModification is called.
     */
    public void checkForComodification() {
        ((WrappedCollection) this.owner).refreshIfEmpty();
        if (((WrappedCollection) this.owner).delegate != this.lastReturned) {
            Checker.concurrentModification();
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.iterator.hasNext();
            case 1:
                return this.iterator.hasNext();
            default:
                checkForComodification();
                return this.iterator.hasNext();
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        int kind = this.kind;
        Iterator it = this.iterator;
        switch (kind) {
            case 0:
                Map.Entry entry = (Map.Entry) it.next();
                // The value collection is saved before the entry is wrapped, so a later remove can
                // count and clear it.
                this.lastReturned = (Collection) entry.getValue();
                AsMapView asMap = (AsMapView) this.owner;
                return asMap.wrapEntry(entry);
            case 1:
                Map.Entry keyEntry = (Map.Entry) it.next();
                this.lastReturned = keyEntry;
                return keyEntry.getKey();
            default:
                checkForComodification();
                return it.next();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        int kind = this.kind;
        boolean hasLast = false;
        Object owner = this.owner;
        Iterator iterator = this.iterator;
        switch (kind) {
            case 0:
                // remove needs a prior next(). After the entry goes, its values are subtracted
                // from totalSize and the collection is cleared; a key with 3 values and totalSize
                // 10 leaves 7. Setting lastReturned to null makes a second remove fail the check.
                if (this.lastReturned != null) {
                    hasLast = true;
                }
                Assertions.checkState("no calls to next() since the last call to remove()", hasLast);
                iterator.remove();
                AsMapView asMap = (AsMapView) owner;
                MapMultimap multimap = asMap.multimap;
                int size = ((Collection) this.lastReturned).size();
                multimap.totalSize = multimap.totalSize - size;
                ((Collection) this.lastReturned).clear();
                this.lastReturned = null;
                return;
            case 1:
                Map.Entry entry = (Map.Entry) this.lastReturned;
                if (entry != null) {
                    hasLast = true;
                }
                Assertions.checkState("no calls to next() since the last call to remove()", hasLast);
                // The value collection is read from the entry before the inner remove, so its size
                // and contents stay reachable afterwards.
                Collection collection = (Collection) entry.getValue();
                iterator.remove();
                KeySetView keySet = (KeySetView) owner;
                MapMultimap keySetMultimap = keySet.multimap;
                int valueCount = collection.size();
                keySetMultimap.totalSize = keySetMultimap.totalSize - valueCount;
                collection.clear();
                this.lastReturned = null;
                return;
            default:
                iterator.remove();
                WrappedCollection wrapped = (WrappedCollection) owner;
                // Only one value leaves in this mode, so totalSize drops by exactly one.
                wrapped.multimap.totalSize--;
                wrapped.removeIfEmpty();
                return;
        }
    }

    public CollectionIterator(WrappedCollection wrapped, ListIterator listIterator) {
        this.kind = 2;
        this.owner = wrapped;
        this.lastReturned = wrapped.delegate;
        this.iterator = listIterator;
    }

    /**
     * lastReturned starts null here, so a remove before the first next() fails the state check.
     */
    public CollectionIterator(AsMapView asMap) {
        this.kind = 0;
        this.owner = asMap;
        this.iterator = asMap.submap.entrySet().iterator();
    }

    /**
     * As in the map-view mode, lastReturned stays null until next() is called.
     */
    public CollectionIterator(KeySetView keySet, Iterator it) {
        this.kind = 1;
        this.iterator = it;
        this.owner = keySet;
    }
}
