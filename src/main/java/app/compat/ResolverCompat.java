/*
 * Forwards file, provider and animator calls to the platform, filling in fixed extra arguments so
 * that callers pass only the essentials.
 */
package app.compat;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewPropertyAnimator;

import java.io.FileNotFoundException;
import java.util.List;

import android.animation.ValueAnimator.AnimatorUpdateListener;

public final class ResolverCompat {

    public static ParcelFileDescriptor openFile(ContentResolver resolver, Uri source) throws FileNotFoundException {
        // Opens read-only with no cancellation signal; a source that cannot be opened throws
        // FileNotFoundException.
        return resolver.openFileDescriptor(source, "r", null);
    }

    public static List queryProviders(PackageManager pm, Intent probe) {
        // Queries with flags 0, and the List comes back raw, so callers cast its elements.
        return pm.queryIntentContentProviders(probe, 0);
    }

    public static void setUpdateListener(ViewPropertyAnimator animator, AnimatorUpdateListener listener) {
        animator.setUpdateListener(listener);
    }
}
