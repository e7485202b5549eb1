package jp.gr.java_conf.koto.notavacc.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * An unchangeable set on a TreeStack. A push makes a new set and shares the old one's elements.
 * It iterates from the last element pushed.
 */
public final class TreeStackSet extends AbstractSet {
    /**
     * The size is carried along, so size() is O(1), while contains from AbstractSet walks the
     * stack.
     */
    public static final TreeStackSet EMPTY_SET =
        new TreeStackSet(TreeStack.EMPTY_STACK, 0);

    private final TreeStack stack;
    private final int size;

    private TreeStackSet(TreeStack stack, int size) {
        this.stack = stack;
        this.size = size;
    }

    /**
     * Returns the same set when it already holds the object.
     */
    public static TreeStackSet push(TreeStackSet set, Object o) {
        // Each push is O(n) through contains. Returning the same set keeps duplicates out, which
        // the size count relies on.
        if (set.contains(o)) {
            return set;
        }
        return new TreeStackSet(TreeStack.push(set.stack, o), set.size + 1);
    }

    /**
     * Elements are pushed from their last-pushed down, so they end up in reverse order: elements
     * iterating c, b, a leave a on top.
     */
    public static TreeStackSet pushAll(TreeStackSet set, TreeStackSet elements) {
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            set = push(set, iterator.next());
        }
        return set;
    }

    /**
     * equals and hashCode come from AbstractSet, so sets with the same elements are equal whatever
     * their push order.
     */
    public Iterator iterator() {
        return stack.iterator();
    }

    public int size() {
        return size;
    }
}
