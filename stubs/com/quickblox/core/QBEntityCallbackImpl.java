// Stand-in for the chat SDK's no-op callback base, written from the app's callers (subclassed raw and generic).
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    public QBEntityCallbackImpl() {
    }

    @Override
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(List<String> errors) {
    }
}
