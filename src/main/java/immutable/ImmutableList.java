package immutable;

import java.util.AbstractList;
import java.util.ListIterator;

import shared.SharedUtils;

/**
 * Read-only list. AbstractList supplies contains, indexOf and lastIndexOf (through listIterator) and
 * throws UnsupportedOperationException from every mutator.
 */
public abstract class ImmutableList extends AbstractList {
    /** The backing array, or null when the list has none; then getStart and getEnd are not used. */
    public Object[] internalArray() {
        return null;
    }

    public int getStart() {
        throw new UnsupportedOperationException();
    }

    public int getEnd() {
        throw new UnsupportedOperationException();
    }

    /** Copies the items to target from slot 0; returns how many. */
    public int copyIntoArray(Object[] target) {
        Object[] a = internalArray();
        if (a != null) {
            int s = getStart();
            System.arraycopy(a, s, target, 0, getEnd() - s);
        } else {
            for (int i = 0; i < size(); i++) target[i] = get(i);
        }
        return size();
    }

    @Override
    public Object[] toArray() {
        Object[] a = new Object[size()];
        copyIntoArray(a);
        return a;
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        SharedUtils.checkPositionIndexes(fromIndex, toIndex, size());
        int n = toIndex - fromIndex;
        return n == size() ? this : n == 0 ? ArrayImmutableList.EMPTY : new ImmutableSubList(this, fromIndex, n);
    }

    public ImmutableList reverse() {
        return new ReverseImmutableList(this);
    }

    @Override
    public ImmutableListIterator iterator() {
        return listIterator(0);
    }

    @Override
    public ImmutableListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public ImmutableListIterator listIterator(int index) {
        return new ImmutableListIterator(this, index);
    }
}
