package com.syteza.clone.ui.data;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * Event bus of the screens and the transfer service: one live value per key (LiveDataConstant).
 * Every posted value is delivered on the main thread, none merged with the next.
 */
public final class LiveDataBusJava {
    private static final LiveDataBusJava INSTANCE = new LiveDataBusJava();
    private final Map<String, BusMutableLiveData<Object>> bus = new HashMap<>();

    private LiveDataBusJava() {
    }

    public static LiveDataBusJava get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> BusMutableLiveData<T> with(String key, Class<T> type) {
        BusMutableLiveData<Object> liveData = bus.get(key);
        if (liveData == null) {
            liveData = new BusMutableLiveData<>();
            bus.put(key, liveData);
        }
        return (BusMutableLiveData<T>) liveData;
    }

    /**
     * Values posted so far are no longer replayed to observers that come later.
     */
    public synchronized void clearSticky() {
        for (BusMutableLiveData<Object> liveData : bus.values()) {
            liveData.clearSticky();
        }
    }

    public static class BusMutableLiveData<T> extends MutableLiveData<T> {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        private volatile int version;
        private volatile int clearedVersion;

        @Override
        public void setValue(T value) {
            version++;
            super.setValue(value);
        }

        @Override
        public void postValue(T value) {
            MAIN.post(() -> setValue(value));
        }

        public void postStickyData(T value) {
            postValue(value);
        }

        /**
         * @param sticky true: the observer also gets the value present now; false: only values
         *               posted after this call
         */
        public void observerSticky(LifecycleOwner owner, boolean sticky, Observer<T> observer) {
            final int startVersion = sticky ? clearedVersion : version;
            observe(owner, value -> {
                if (version > startVersion) {
                    observer.onChanged(value);
                }
            });
        }

        void clearSticky() {
            clearedVersion = version;
        }
    }
}
