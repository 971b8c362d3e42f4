/*
 * Base for presenters that hold a list of views of type T, receive lifecycle calls forwarded by
 * BaseActivity, and run UI work on the main thread.
 */
package com.syteza.clone.frame.mvp;

import android.os.Looper;

import androidx.annotation.CallSuper;

import com.syteza.clone.baselib.Executors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

public abstract class BasePresenter<T> {
    private static final String TAG = "BasePresenter";
    protected final BaseActivity context;

    private T getT() {
        return primaryView;
    }

    private void setT(T primaryView) {
        this.primaryView = primaryView;
    }

    /**
     * The first view given to the constructor; later addView calls never change it.
     */
    private T primaryView;
    private final ArrayList<T> callbacks;

    @SafeVarargs
    public BasePresenter(BaseActivity context, T... views) {
        this.context = context;
        this.callbacks = new ArrayList<>();
        if (views != null && views.length > 0) {
            setT(views[0]);
            callbacks.addAll(Arrays.asList(views));
        }
    }

    @CallSuper
    public void addView(T t) {
        // Duplicates are allowed and would each receive every forEach call; removeView drops a
        // single equal entry.
        callbacks.add(t);
    }

    @CallSuper
    public void removeView(T t) {
        callbacks.remove(t);
    }

    @CallSuper
    @Deprecated
    protected void callbackUI(Callback<T> callback) {
        callbackUI(() -> forEach(t -> callback.doUISomething(t)));
    }

    @CallSuper
    protected void callbackUI(Runnable runnable) {
        // Runs the runnable inline when already on the main looper, otherwise hands it to
        // Executors.MAIN_EXECUTOR.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            Executors.MAIN_EXECUTOR.execute(() -> runnable.run());
        }
    }

    @CallSuper
    public void onDestroy() {
        // After this, forEach reaches no views, so late callbacks after destruction do nothing.
        callbacks.clear();
    }
    
    @CallSuper
    protected void forEach(Consumer<T> consumer) {
        callbacks.forEach(consumer);
    }

    @CallSuper
    public void onStart() {
    }

    @CallSuper
    public void onStop() {
    }

    @CallSuper
    public void onPause() {
    }

    @CallSuper
    public void onResume() {
    }

    @Deprecated
    protected interface Callback<T> {
        void doUISomething(T listener);
    }
}
