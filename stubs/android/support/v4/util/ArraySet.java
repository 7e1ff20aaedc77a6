// Stand-in for the Android support library: its ArraySet, kept in the framework's ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E element) {
        return this.set.add(element);
    }

    @Override
    public boolean contains(Object element) {
        return this.set.contains(element);
    }

    @Override
    public boolean remove(Object element) {
        return this.set.remove(element);
    }

    @Override
    public Iterator<E> iterator() {
        return this.set.iterator();
    }

    @Override
    public int size() {
        return this.set.size();
    }
}
