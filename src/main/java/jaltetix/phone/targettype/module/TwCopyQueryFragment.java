package jaltetix.phone.targettype.module;

import jaltetix.phone.targettype.kaohsiungbus.NotarialQueryFragment;

/**
 * The copy-query search page (see NotarialQueryFragment) for the TW copy query module.
 */
public final class TwCopyQueryFragment extends NotarialQueryFragment {
}
