// Stand-in for the support library's DialogFragment, built on the framework DialogFragment.
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;

public class DialogFragment extends android.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** Makes the dialog; subclasses override this. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** The arguments. */
    public Bundle g() {
        return getArguments();
    }

    /** Sets the arguments. */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** The activity this fragment is attached to. */
    public Activity h() {
        return getActivity();
    }

    /** Shows the dialog. */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
