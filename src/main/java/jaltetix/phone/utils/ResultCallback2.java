package jaltetix.phone.utils;

/**
 * Provides callback functions after completing a network request.
 */
public interface ResultCallback2
{
    /**
     * Called with the parsed result of the request.
     */
    public void onResult(Object result);
}
