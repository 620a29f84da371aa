/*
 * Stand-in for androidx.databinding's runtime, which no registry serves: inflates a layout and
 * hands back the app's binding for it through the app's DataBinderMapperImpl.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class DataBindingUtil {
    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T inflate(final LayoutInflater inflater, final int layoutId, final ViewGroup parent,
                                final boolean attachToParent) {
        final View root = inflater.inflate(layoutId, parent, attachToParent);
        return (T) DataBinderMapperImpl.getDataBinder(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root, layoutId);
    }
}
