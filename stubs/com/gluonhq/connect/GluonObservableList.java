// Stand-in for Gluon Connect's GluonObservableList: a plain observable list.
package com.gluonhq.connect;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * Only stores elements; Gluon Connect's list also reports a ConnectState for loading.
 */
public class GluonObservableList<E> extends ModifiableObservableListBase<E> {

    private final List<E> elements = new ArrayList<>();

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        elements.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return elements.remove(index);
    }
}
