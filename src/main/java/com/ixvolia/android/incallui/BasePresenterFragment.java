package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;

/**
 * T is the presenter and U the view it drives. Each fragment holds one presenter for its whole
 * lifetime.
 */
public abstract class BasePresenterFragment<T extends Presenter<U>, U extends Ui> 
extends Fragment{

    private T presenter;

    /**
     * Make sure we are initialized before {@link #onActivityCreated(Bundle)}.
     */
    protected BasePresenterFragment() {
        // This runs in the base constructor, before any subclass field initializers.
        // createPresenter must not rely on subclass fields.
        presenter = createPresenter();
    }

    /**
     * Called from the constructor to create the {@link Presenter} used in this Fragment.
     */
    abstract T createPresenter();

    /**
     * @return The UI that this Fragment is presenting.
     */
    abstract U getPresenterView();

    public final T getPresenter() {
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tell our presenter that our activity and views are ready.
        final U ui = getPresenterView();
        // The presenter gets its view only once the activity exists.
        presenter.onUiReady(ui);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with onUiReady. The presenter lets go of its view whenever the view hierarchy is
        // destroyed, even if the fragment lives on.
        presenter.onUiDestroyed(getPresenterView());
    }


}
