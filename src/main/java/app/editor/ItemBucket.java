/*
 * Holds a row count, a weight and a spacing set at construction, plus a mutable list of items that
 * starts empty.
 */
package app.editor;

import java.util.ArrayList;

public final class ItemBucket {
    public final int rows;
    public final float weight;
    public final int spacing;
    public final ArrayList items = new ArrayList();

    public ItemBucket(float weight, int rows, int spacing) {
        this.rows = rows;
        this.weight = weight;
        this.spacing = spacing;
    }
}
