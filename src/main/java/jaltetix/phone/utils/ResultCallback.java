/*
 * A single-method callback that receives an untyped result, which the receiver must cast.
 */
package jaltetix.phone.utils;

public interface ResultCallback {
    void onResult(Object result);
}
