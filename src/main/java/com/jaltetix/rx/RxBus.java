/*
 * Publishes any object through one process-wide subject and hands it to each action registered for
 * exactly its class. register files every subscription under the outer class name of its action.
 * unRegisterAll rebuilds that name from the object it is given and cancels everything filed under
 * it.
 */
package com.jaltetix.rx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event Bus implementation on rx-java
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();
    /**
     * PublishSubject replays nothing, so an action sees only events posted after it registers. The
     * wrapper serializes concurrent onNext calls.
     */
    private final Subject<Object, Object> mBusSubject = new SerializedSubject<>(PublishSubject.create());
    private final Map<String, List<Subscription>> mSubscriptionMap = new HashMap<>();

    public static RxBus getDefault() {
        return INSTANCE;
    }

    public <T> Subscription register(final Class<T> eventClass, Action1<T> onNext) {
        Subscription subscription = mBusSubject.filter(new Func1<Object, Boolean>() {
            @Override
            public Boolean call(Object event) {
                // Exact class match: events whose class is a subclass of eventClass are skipped.
                return event.getClass().equals(eventClass);
            }
        })
                .map(new Func1<Object, T>() {
                    @Override
                    public T call(Object o) {
                        return (T)o;
                    }
                })
                .subscribe(onNext);

        // Keyed by the action's class, not eventClass: an anonymous action created inside class
        // Foo is filed under Foo, which is the key unRegisterAll computes for a Foo instance.
        saveSubscription(onNext.getClass(), subscription);
        return subscription;
    }

    private void saveSubscription(Class actionClass, Subscription subscription) {
        String name = getName(actionClass);
        final List<Subscription> list = mSubscriptionMap.get(name);
        if (list == null) {
            List<Subscription> newList = new ArrayList<>();
            newList.add(subscription);
            mSubscriptionMap.put(name, newList);
        } else {
            list.add(subscription);
        }
    }

    public void post(Object event) {
        mBusSubject.onNext(event);
    }

    public void unRegisterAll(Object subscriber) {
        String name = getName(subscriber.getClass());
        // The key is per class, so subscriptions registered from every instance of that class end
        // together.
        List<Subscription> list = mSubscriptionMap.remove(name);

        if (list != null) {
            for (Subscription subscription : list) {
                subscription.unsubscribe();
            }
        }
    }


    private String getName(Class type) {
        String name = type.getName();
        // Cuts at the first '$': com.a.Outer$Inner$1 becomes com.a.Outer, while a top-level name
        // is returned unchanged.
        if (name.contains("$")) {
            name = name.substring(0, name.indexOf("$"));
        }
        return name;
    }

}
