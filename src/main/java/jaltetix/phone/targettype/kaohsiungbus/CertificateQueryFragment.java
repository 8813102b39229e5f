package jaltetix.phone.targettype.kaohsiungbus;

/**
 * The copy-query search page (see NotarialQueryFragment) for its own menu module.
 */
public final class CertificateQueryFragment extends NotarialQueryFragment {
}
