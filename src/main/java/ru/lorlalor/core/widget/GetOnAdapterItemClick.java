/*
 * Provider of an OnAdapterItemClick callback exposed by its implementer.
 */
package ru.lorlalor.core.widget;

public interface GetOnAdapterItemClick {

    public OnAdapterItemClick getOnAdapterItemClick();
}
