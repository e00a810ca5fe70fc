/*
 * Common base class that LoginFragment extends; adds nothing to Fragment.
 */
package sdk.elvelia;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
