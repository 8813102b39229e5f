/*
 * Empty Fragment subclass that the screen fragments in this package extend.
 */
package jaltetix.phone.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

}
