package jaltetix.phone.targettype.kaohsiungbus;

/**
 * Callback interface.
 *
 */

public interface ResultCallback
{	
	/**
	 * Called with a string result. CatalogParser passes its source URL once a parse succeeds.
	 */
	void onResult(String result);
}
