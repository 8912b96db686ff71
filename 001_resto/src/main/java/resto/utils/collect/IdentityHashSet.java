package resto.utils.collect;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash set that compares elements by identity, for objects whose equals would merge distinct
 * instances (such as two copies of one entity).
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

    public IdentityHashSet() {
    }

    public IdentityHashSet(Collection<? extends E> elements) {
        this.elements.addAll(elements);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }
}
