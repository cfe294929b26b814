/*
 * Callback that receives a single value of type T through onValue.
 */
package wendu.jsbdemo;

public interface OnReturnValue<T> {
    void onValue(T value);
}
