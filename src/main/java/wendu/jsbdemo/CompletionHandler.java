/*
 * Callback through which bridge methods deliver a result, signal that they are done, or report
 * progress.
 */
package wendu.jsbdemo;

public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
