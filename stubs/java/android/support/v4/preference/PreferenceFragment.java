package android.support.v4.preference;

/**
 * Stand-in for android.support.v4.preference.PreferenceFragment, which is not served under this
 * name: the served com.github.machinarius:preferencefragment does the work on a support Fragment.
 */
public abstract class PreferenceFragment extends
		com.github.machinarius.preferencefragment.PreferenceFragment {
}
