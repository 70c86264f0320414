/*
 * View that presents the original list in reverse order without copying. Index i maps to size − 1
 * − i. Searches swap first and last lookups in the original. subList and reverse map back into the
 * original, so repeated reversing does not stack views.
 */
package immutable;

import shared.SharedUtils;

public final class ReverseImmutableList extends ImmutableList {
    public final transient ImmutableList original;

    public ReverseImmutableList(ImmutableList immutableList) {
        this.original = immutableList;
    }

    @Override
    public final boolean contains(Object obj) {
        return this.original.contains(obj);
    }

    @Override
    public final Object get(int index) {
        ImmutableList immutableList = this.original;
        SharedUtils.checkElementIndex(index, immutableList.size());
        // For example, with size 5, get(0) reads original index 4 and get(4) reads index 0.
        return immutableList.get((immutableList.size() - 1) - index);
    }

    @Override
    public final int indexOf(Object obj) {
        ImmutableList immutableList = this.original;
        // The first match in reversed order is the last match in the original. With size 5 and a
        // last match at 3, the result is 1.
        int lastIndexOf = immutableList.lastIndexOf(obj);
        if (lastIndexOf >= 0) {
            return (immutableList.size() - 1) - lastIndexOf;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        ImmutableList immutableList = this.original;
        int indexOf = immutableList.indexOf(obj);
        if (indexOf >= 0) {
            return (immutableList.size() - 1) - indexOf;
        }
        return -1;
    }

    @Override
    public final int size() {
        return this.original.size();
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        ImmutableList immutableList = this.original;
        SharedUtils.checkPositionIndexes(fromIndex, toIndex, immutableList.size());
        // [from, to) maps to [size − to, size − from) in the original, which is then reversed.
        // With size 5, (1, 3) becomes original (2, 4) reversed.
        return immutableList.subList(immutableList.size() - toIndex, immutableList.size() - fromIndex).reverse();
    }

    @Override
    public final ImmutableList reverse() {
        // Reversing twice returns the original list itself.
        return this.original;
    }
}
