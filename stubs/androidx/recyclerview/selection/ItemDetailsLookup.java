// Stand-in for androidx.recyclerview:recyclerview-selection's ItemDetailsLookup, which no registry here
// serves: the lookup of the item under a touch and the details (position, selection key) it gives.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
