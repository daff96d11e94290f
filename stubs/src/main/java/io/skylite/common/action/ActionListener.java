/* Stand-in for the host node API (no registry serves it): a callback for an asynchronous result. */
package io.skylite.common.action;

import java.util.function.Consumer;

/**
 * A callback pair for an asynchronous result; in wrap, an exception thrown by the response
 * consumer is passed on to the failure consumer.
 */
public interface ActionListener<Response> {
    void onResponse(Response response);

    void onFailure(Exception e);

    interface CheckedConsumer<T> {
        void accept(T t) throws Exception;
    }

    static <Response> ActionListener<Response> wrap(CheckedConsumer<Response> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(Response response) {
                try {
                    onResponse.accept(response);
                } catch (Exception e) {
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
