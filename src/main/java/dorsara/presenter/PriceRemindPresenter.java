/*
 * Connects PriceRemindFragment to the shared PriceRemindManager. The presenter registers itself as
 * the listener on create, asks for data once the view exists, and unregisters on destroy. The
 * manager's success or error callbacks switch the fragment between its content and error views,
 * and the list itself is read back from the manager.
 */
package dorsara.presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

import app.shelf.PriceRemindManager;

public class PriceRemindPresenter extends FragmentPresenter<PriceRemindFragment> implements PriceRemindManager.PriceRemindListener {

    public PriceRemindPresenter(PriceRemindFragment fragment) {
        super(fragment);
    }

    public List<PriceRemindBook> getPriceRemindBooks() {
        return PriceRemindManager.getInstance().getPriceRemindBooks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, before onViewCreated starts the request, ensures the reply reaches
        // this presenter.
        PriceRemindManager.getInstance().setListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PriceRemindManager.getInstance().requestPriceRemindBooks();
    }

    @Override
    public void onDestroy() {
        // Clears whatever listener the manager holds, so a late reply no longer calls into this
        // destroyed presenter.
        PriceRemindManager.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onSuccess() {
        // Replies can arrive after the view is gone, so each callback checks that it is still
        // attached.
        if (isViewAttached()) {
            getView().showContentView();
            getView().refreshList();
        }
    }

    @Override
    public void onError(String message) {
        if (isViewAttached()) {
            getView().showErrorView();
        }
    }
}
