package popup;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A popup that a page (fragment) shows over itself: it shows when it is showable and its page is
 * on screen. Higher priorities go first.
 */
public abstract class FragmentPopup<F extends Fragment> {
    public final WeakReference<F> fragmentRef;

    public FragmentPopup(F fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public F getFragment() {
        return fragmentRef.get();
    }

    public abstract void show();

    public abstract void dismiss();

    public abstract boolean isShowing();

    public boolean isShowable() {
        return true;
    }

    public int getPriority() {
        return 0;
    }

    /** Shows the popup when it is showable and its page is on an activity that is not finishing. */
    public void tryShow() {
        F fragment = getFragment();
        if (fragment != null && fragment.isAdded() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing() && isShowable()) {
            show();
        }
    }

    /** The popup is gone; nothing here waits on it. */
    public void notifyHidden() {
    }
}
