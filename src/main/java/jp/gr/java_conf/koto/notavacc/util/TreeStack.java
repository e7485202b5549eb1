package jp.gr.java_conf.koto.notavacc.util;

import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An unchangeable stack. A push makes a new stack on top of the old one, so stacks pushed on the
 * same stack share it as their tail.
 */
public final class TreeStack {
    /**
     * Emptiness is tested by identity, so pop and top throw only on this instance.
     */
    public static final TreeStack EMPTY_STACK = new TreeStack(null, null);

    private final Object top;
    private final TreeStack rest;

    private TreeStack(Object top, TreeStack rest) {
        this.top = top;
        this.rest = rest;
    }

    /**
     * O(1), and the given stack is left as it was.
     */
    public static TreeStack push(TreeStack stack, Object o) {
        return new TreeStack(o, stack);
    }

    /**
     * Pushes the elements in the collection's order, so the last one is on top.
     */
    public static TreeStack pushAll(TreeStack stack, Collection collection) {
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            stack = push(stack, iterator.next());
        }
        return stack;
    }

    /**
     * Returns the tail without changing anything; the tail stays shared with every stack pushed on
     * it.
     */
    public static TreeStack pop(TreeStack stack) {
        if (stack == EMPTY_STACK) {
            throw new EmptyStackException();
        }
        return stack.rest;
    }

    public Object top() {
        if (this == EMPTY_STACK) {
            throw new EmptyStackException();
        }
        return top;
    }

    /**
     * Iterates from the top down.
     */
    public Iterator iterator() {
        // Each iterator has its own node pointer, so several may walk one stack at once.
        return new Iterator() {
            private TreeStack node = TreeStack.this;

            public boolean hasNext() {
                return node != EMPTY_STACK;
            }

            public Object next() {
                if (node == EMPTY_STACK) {
                    throw new NoSuchElementException();
                }
                Object result = node.top;
                node = node.rest;
                return result;
            }
        };
    }
}
