package presenter;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import ui.relatedbook.RelatedBook;

/**
 * The presenter of a page that shows a book's related books (RelatedBookLoader's WeakCallback hands
 * them to its fragment).
 */
public class NetDiagnosePresenter extends FragmentPresenter<NetDiagnosePresenter.RelatedBookFragment> {

    public NetDiagnosePresenter(RelatedBookFragment fragment) {
        super(fragment);
    }

    /** The page that shows the related books, added to or in place of those it shows. */
    public abstract static class RelatedBookFragment extends BaseFragment {
        public abstract void showRelatedBooks(RelatedBook book, boolean append);
    }
}
