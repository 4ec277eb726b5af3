// Stand-in for the chat SDK's result callback, written from the app's callers: calls that return data answer
// onSuccess(result, params); chat login and room join answer onSuccess(); failures answer onError(errors).
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onSuccess();

    void onError(List<String> errors);
}
