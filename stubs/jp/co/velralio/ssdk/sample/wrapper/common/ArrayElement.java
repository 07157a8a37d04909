/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): a JSON array of objects, each read
 * through the element that createElement makes. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ArrayElement<T> implements Iterable<T> {
    protected final List<Map<String, Object>> list;

    public ArrayElement(List<Map<String, Object>> list) {
        this.list = list;
    }

    protected abstract T createElement(Map<String, Object> value);

    public int size() {
        return list.size();
    }

    public T get(int index) {
        return createElement(list.get(index));
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<Map<String, Object>> it = list.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return createElement(it.next());
            }
        };
    }
}
