/*
 * Implements ImmutableList over the first count slots of a backing array. Its start is always 0
 * and its end is count. The constructor stores the given array by reference and does not check
 * count against its length. EMPTY is a shared zero-length instance.
 */
package immutable;

import shared.SharedUtils;

public final class ArrayImmutableList extends ImmutableList {
    public static final ArrayImmutableList EMPTY = new ArrayImmutableList(new Object[0], 0);
    public final transient Object[] elements;
    public final transient int count;

    public ArrayImmutableList(Object[] elements, int count) {
        this.elements = elements;
        this.count = count;
    }

    @Override
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override
    public final int getStart() {
        return 0;
    }

    @Override
    public final int getEnd() {
        return this.count;
    }

    @Override
    public final int copyIntoArray(Object[] target) {
        Object[] elements = this.elements;
        int count = this.count;
        // Copies count elements to the start of target, so target must hold at least count slots.
        // The return value is the number copied.
        System.arraycopy(elements, 0, target, 0, count);
        return count;
    }

    @Override
    public final Object get(int index) {
        SharedUtils.checkElementIndex(index, this.count);
        Object obj = this.elements[index];
        // The getClass call throws NullPointerException if the slot holds null.
        obj.getClass();
        return obj;
    }

    @Override
    public final int size() {
        return this.count;
    }
}
