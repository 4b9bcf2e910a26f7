package com.quaranor.walkietalkie.chat.interfaces;

/**
 * What a list screen hears from its list and its loading steps.
 */
public interface ListInteractionListener<T> {
    void onItemClick(T object, int position);

    void onFindButtonClicked(T object);

    void startLoading();

    void endLoading(boolean isSuccess);

    void endLoadingWithDialog(boolean isSuccess, T object);

    void onConnectItemCLick(T object);
}
