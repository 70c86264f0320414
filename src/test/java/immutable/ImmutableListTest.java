/*
 * Tests an array-backed immutable list that shows only the first count slots of its array, along
 * with the sub-list and reversed views built on it. The tests cover their contents, index
 * searches, iteration in both directions, refusal to change and the exact messages of out-of-range
 * failures.
 */
package immutable;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ImmutableListTest {
    // The slot past count ("x") is not part of the list.
    final ImmutableList list = new ArrayImmutableList(new Object[] {"a", "b", "a", "c", "x"}, 4);

    @Test
    public void listFromArrayGivesItsItems() {
        assertEquals(Arrays.asList("a", "b", "a", "c"), list);
        assertArrayEquals(new Object[] {"a", "b", "a", "c"}, list.toArray());
        assertEquals(2, list.lastIndexOf("a"));
        assertFalse(list.contains("x"));
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
    }

    @Test
    public void subListSharesTheArray() {
        ImmutableList sub = list.subList(1, 4);
        assertEquals(Arrays.asList("b", "a", "c"), sub);
        assertArrayEquals(new Object[] {"a", "c"}, sub.subList(1, 3).toArray());
        assertEquals(List.of("c"), sub.subList(1, 3).subList(1, 2));
        // A sub-list spanning the whole list is the list itself, and the empty range gives the
        // shared EMPTY.
        assertSame(list, list.subList(0, 4));
        assertSame(ArrayImmutableList.EMPTY, list.subList(2, 2));
    }

    @Test
    public void reversedViewMapsIndexes() {
        // The reversed view reads index i from size - 1 - i of its source. So rev.indexOf("a") is
        // 1, from the source's last "a" at 2, and rev.lastIndexOf("a") is 3, from the source's
        // index 0.
        ImmutableList rev = list.reverse();
        assertArrayEquals(new Object[] {"c", "a", "b", "a"}, rev.toArray());
        assertEquals(1, rev.indexOf("a"));
        assertEquals(3, rev.lastIndexOf("a"));
        assertEquals(-1, rev.indexOf("x"));
        assertEquals(Arrays.asList("a", "b"), rev.subList(1, 3));
        assertSame(list, rev.reverse());
    }

    @Test
    public void iterationWalksBothWays() {
        // Index 4 equals the size, so the cursor starts past the end: previous returns c, and next
        // then returns c again before running out.
        ListIterator it = list.listIterator(4);
        assertEquals("c", it.previous());
        assertEquals("c", it.next());
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(UnsupportedOperationException.class, it::remove);
        assertThrows(NoSuchElementException.class, () -> list.listIterator().previous());
    }

    static void fails(String message, ThrowingRunnable r) {
        // Expects an IndexOutOfBoundsException from r with exactly this message.
        assertEquals(message, assertThrows(IndexOutOfBoundsException.class, r).getMessage());
    }

    @Test
    public void outOfRangeIndexesFailWithStandardMessages() {
        ImmutableList three = list.subList(0, 3);
        // The sub-list and the reversed view check against their own size, not the parent's.
        fails("index (3) must be less than size (3)", () -> three.get(3));
        fails("index (3) must be less than size (3)", () -> three.reverse().get(3));
        fails("index (-1) must not be negative", () -> list.get(-1));
        fails("start index (-1) must not be negative", () -> three.subList(-1, 2));
        fails("end index (4) must not be greater than size (3)", () -> three.subList(0, 4));
        fails("end index (1) must not be less than start index (2)", () -> three.subList(2, 1));
        // A cursor may start at the size but not beyond it, so 4 fails on a three-item list, while
        // get already rejects 3.
        fails("index (4) must not be greater than size (3)", () -> three.listIterator(4));
    }
}
