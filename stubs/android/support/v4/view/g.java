package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the class that the first commit calls under this name to show a menu item as busy;
 * no served package holds it. b marks the item busy (disabled), a clears that.
 */
public final class g {
    private g() {}

    public static void a(MenuItem item) {
        item.setEnabled(true);
    }

    public static void b(MenuItem item) {
        item.setEnabled(false);
    }
}
