package be.daltevik.quadribel.cache;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A LinkedList that drops its oldest items, so that it never holds more than max.
 */
public class BoundedLinkedList<E> extends LinkedList<E> {
    private final int max;

    public BoundedLinkedList(int max) {
        this.max = max;
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        while (size() > max) {
            removeFirst();
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        for (E e : c) {
            add(e);
        }
        return !c.isEmpty();
    }
}
