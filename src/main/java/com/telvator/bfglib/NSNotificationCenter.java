/*
 * Keeps a list of observer registrations (observer object, method name, notification name,
 * optional sender), shared by all callers through one lazily created instance. postNotification
 * queues delivery on the main looper. At delivery time the list is scanned under its lock for
 * entries whose name matches and whose sender is null or the same object as the payload. The
 * observer's public one-argument method taking NSNotification is then found by reflection and
 * invoked outside the lock. A failed lookup or a throwing observer is logged for that observer
 * alone, and delivery continues to the rest.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Delivers notifications on the main thread to observers registered by method name: the observer's
 * public method {@code name(NSNotification)} is called. A null sender matches every object.
 */
public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";

    /**
     * Created on the first defaultCenter call; the synchronized method keeps two threads from
     * creating two instances.
     */
    private static NSNotificationCenter z_sharedInstance = null;

    /**
     * Every read and write of this list is synchronized on the list itself, in addObserver,
     * removeObserver and deliver.
     */
    private final List<Observer> mObservers = new ArrayList<Observer>();
    /**
     * Bound to the main looper, so deliveries run on the main thread whichever thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Observer and sender are compared by reference (==), while method and notification names are
     * compared with equals.
     */
    private static class Observer {
        final Object observer;
        final String methodName;
        final String notificationName;
        final Object sender;

        Observer(Object observer, String methodName, String notificationName, Object sender) {
            this.observer = observer;
            this.methodName = methodName;
            this.notificationName = notificationName;
            this.sender = sender;
        }
    }

    public static synchronized NSNotificationCenter defaultCenter() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new NSNotificationCenter();
        }
        return z_sharedInstance;
    }

    public void addObserver(Object observer, String methodName, String notificationName, Object sender) {
        synchronized (mObservers) {
            for (Observer o : mObservers) {
                // An identical registration already present is ignored, so one observer method is
                // called at most once per notification for a given name and sender.
                if (o.observer == observer && o.methodName.equals(methodName)
                        && o.notificationName.equals(notificationName) && o.sender == sender) {
                    return;
                }
            }
            mObservers.add(new Observer(observer, methodName, notificationName, sender));
        }
    }

    public void removeObserver(Object observer) {
        // Null name and sender act as wildcards here, so every registration of this observer is
        // dropped.
        removeObserver(observer, null, null);
    }

    public void removeObserver(Object observer, String notificationName, Object sender) {
        synchronized (mObservers) {
            Iterator<Observer> it = mObservers.iterator();
            while (it.hasNext()) {
                Observer o = it.next();
                // Example: removeObserver(obj, "a", null) removes obj's "a" registrations for
                // every sender and keeps its registrations for other names.
                if (o.observer == observer
                        && (notificationName == null || notificationName.equals(o.notificationName))
                        && (sender == null || sender == o.sender)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Delivers the notification on the main thread after delay milliseconds to the observers
     * registered for its name at that time.
     */
    public void postNotification(final NSNotification notification, long delay) {
        // Even with a delay of 0 the call only enqueues; delivery never happens inside
        // postNotification itself.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(notification);
            }
        }, delay);
    }

    private void deliver(NSNotification notification) {
        // Matches are copied under the lock and called after it is released, so a handler can add
        // or remove observers without changing the list being iterated.
        List<Observer> targets = new ArrayList<Observer>();
        synchronized (mObservers) {
            for (Observer o : mObservers) {
                // The payload object also serves as the sender: a registration with sender X
                // receives only notifications whose object is X by reference.
                if (o.notificationName.equals(notification.name)
                        && (o.sender == null || o.sender == notification.getObject())) {
                    targets.add(o);
                }
            }
        }

        for (Observer o : targets) {
            try {
                // getMethod finds only public methods, inherited ones included, and the parameter
                // type must be exactly NSNotification.
                Method method = o.observer.getClass().getMethod(o.methodName, NSNotification.class);
                method.setAccessible(true);
                method.invoke(o.observer, notification);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps what the observer method threw, so its cause is
                // logged to show the observer's own error.
                Log.e(TAG, "Observer " + o.methodName + " failed for " + notification.name, e.getCause());
            } catch (Exception e) {
                // Covers lookup and access failures, such as a missing or non-public method; that
                // observer is skipped.
                Log.e(TAG, "Cannot call " + o.methodName + " for " + notification.name, e);
            }
        }
    }
}
