/*
 * Shows one notice's details in a pager that pages through the app-wide notice list, fetching the
 * detail for one index at a time. onCreateView keeps the inflater and root view, and onResume
 * calls loadNotice when position is valid. A successful request stores currentDetail and calls
 * initPager, which builds a fresh adapter and moves to position. Only the page at position gets
 * the fetched HTML, points and arrows; other pages show just the title. When the pager settles on
 * another index, position changes and the same load-then-rebuild cycle runs again.
 */
package app.notice;

import android.support.v4.view.PagerAdapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.base.BaseFragment;
import app.api.BaseModel;
import app.api.InfoNotice;
import app.api.NoticeDetail;
import app.api.NoticeStore;
import app.api.request.BaseRequest;
import app.api.request.NoticeDetailRequest;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.base.CustomViewPager;

public class NoticeDetailFragment extends BaseFragment
    implements ViewPager.OnPageChangeListener {

    /**
     * Index into noticeData.notices of the notice whose detail is loaded. The adapter fills in
     * full content only for the page at this index, and updateArrows compares it with the list
     * ends.
     */
    private int position = 0;

    private View rootView;
    private CustomViewPager viewPager;
    /**
     * Taken from the page view built for position in instantiateItem, not from rootView, so they
     * stay null until the first pager build.
     */
    private ImageView prevButton, nextButton;
    private DetailPagerAdapter pagerAdapter;

    private InfoNotice currentNotice;
    /**
     * Set by a successful detail request before initPager runs; instantiateItem reads it only for
     * the page at position.
     */
    private NoticeDetail currentDetail;

    /**
     * Taken from the application once, in the constructor. Its notices list is the one the list
     * screen indexes when it passes a position in.
     */
    private NoticeStore noticeData;
    private NoticeSelectListener detailListener;
    private LayoutInflater inflater;

    /**
     * Loaded in onCreateView and played on each arrow that is made visible.
     */
    private Animation fadeAnimation;

    /**
     * Hides the previous arrow on the first index and the next arrow on the last one, so a single
     * notice hides both. With three notices at position 1, both arrows stay visible and both fade.
     */
    private void updateArrows() {

        if (position == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            prevButton.startAnimation(fadeAnimation);
        }
        if (position == noticeData.notices.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.startAnimation(fadeAnimation);
        }

    }

    /**
     * Builds one page per notice. getItemPosition returns POSITION_NONE, so every page is rebuilt
     * whenever the adapter reports a change.
     */
    public class DetailPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public DetailPagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return noticeData.notices.size();
        }

        @Override
        @SuppressLint("InflateParams")
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated with attachToRoot false because the view is added to the container
            // explicitly just before it is returned.
            View view = inflater.inflate(R.layout.fragment_notice_details, container, false);

            View contentsLayout = view.findViewById(R.id.contentsLayout);
            if (contentsLayout != null) {

                Integer color = CLApplication.getColorConfig().getBackgroundColor();

                if (color != null) {
                    contentsLayout.setBackgroundColor(color);
                }
            }

            // Overwrites the fragment-wide currentNotice with this page's notice, including for
            // neighbor pages the pager builds.
            currentNotice = noticeData.notices.get(position);

            TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            titleTextView.setText(currentNotice.title);

            TextView subTitleTextView = (TextView)view.findViewById(R.id.subTitleTextView);
            // The subtitle is hidden and the WebView emptied by default, so neighbor pages show
            // only the title until the pager settles on them and a fresh load rebuilds the pager.
            subTitleTextView.setVisibility(View.GONE);

            WebView defaultSuggestWebView = (WebView)view.findViewById(R.id.detailsTextView);
            defaultSuggestWebView.loadDataWithBaseURL(null, "", "text/html; charset=UTF-8", "UTF-8", null);

            // Only the page at the loaded index receives currentDetail, since that field holds the
            // detail for position alone.
            if (position == getPosition()) {

                subTitleTextView = (TextView)view.findViewById(R.id.subTitleTextView);
                // The acquired-points line becomes visible only above zero, though its text is set
                // either way.
                if (currentDetail.pointsAcquired > 0) {
                    subTitleTextView.setVisibility(View.VISIBLE);
                }
                subTitleTextView.setText(getResources().getString(R.string.common_acquired_point_format, currentDetail.pointsAcquired));

                WebView detailsTextView = (WebView)view.findViewById(R.id.detailsTextView);
                detailsTextView.loadDataWithBaseURL(null, currentDetail.html, "text/html; charset=UTF-8", "UTF-8", null);

                // Earned points are reported in a dialog and the pending point in settings is
                // cleared, matching what onSuccess does when the fragment is already detached.
                if (currentDetail.pointsEarned > 0) {

                    ConfirmDialog dialog = new ConfirmDialog(NoticeDetailFragment.this, R.string.notice_given_point_title_format);
                    dialog.setMessage(getString(R.string.common_given_point_message_format, currentDetail.pointsEarned));
                    dialog.showDialog();

                    CLApplication.instance.getSettingsStore().setPendingPoint(null);
                }

                prevButton = (ImageView)view.findViewById(R.id.prevButton);
                nextButton = (ImageView)view.findViewById(R.id.nextButton);
                updateArrows();
            }

            try {
                View marginSpace = view.findViewById(R.id.marginSpace);

                ViewGroup.LayoutParams params = marginSpace.getLayoutParams();

                // Both sizes come from tab_bar_height, so the margin is 0.4 of that height: for
                // 150 px, (int)(150 * 1.4) - 150 = 60.
                int footerSize = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
                int contentsLine = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);

                int marginHeight = (int) ((double) contentsLine * 1.4) - footerSize;

                // Any failure here, such as a page without marginSpace, is caught and printed,
                // leaving the layout's own height.
                if (params != null) {

                    params.height = marginHeight;
                    view.findViewById(R.id.marginSpace).setLayoutParams(params);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object key) {
            return view == (View) key;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public interface NoticeSelectListener {
        void onSelected(NoticeDetailFragment fragment, InfoNotice modelBase);
    }

    /**
     * The notice list is read at construction, so the fragment pages through whatever list the
     * application holds then.
     */
    public NoticeDetailFragment() {
        super();
        titleRes = R.string.notice_details_title;
        noticeData = CLApplication.instance.getNoticeList();
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public NoticeSelectListener getListener() {
        return detailListener;
    }
    public void setListener(NoticeSelectListener listener) {
        this.detailListener = listener;
    }

    // Override

    @Override
    public void onResume() {
        super.onResume();

        // Loads only for a valid index. The list screen can pass -1 when a pending id is not
        // found, and that skips loading entirely.
        if (noticeData.notices != null
            && position > -1
            && position < noticeData.notices.size()) {

            loadNotice();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for initPager, which runs later from the request callback and needs an inflater for
        // the adapter.
        this.inflater = inflater;

        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
        rootView = inflater.inflate(R.layout.fragment_common_pager, container, false);
        return rootView;
    }

    // View Pager Change Listener

    @Override
    public void onPageScrolled(int pos, float posFloat, int posInt) {

        // ignore
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // Reacts only when the pager starts settling, and reloads only if it settled on a different
        // index than the one already loaded. This prevents duplicate fetches for the same page.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {

            int cur = viewPager.getCurrentItem();
            if (cur != position) {

                position = cur;
                loadNotice();
            }
        }
    }

    @Override
    public void onPageSelected(int pos) {

        // ignore
    }

    // Common Fragment

    @Override
    public BaseFragment getNextFragment(boolean forceRefresh) {

        super.getNextFragment(forceRefresh);

        // Clears pendingTag on leaving so getPreviousFragment will not act on an old id.
        pendingTag = null;
        return null;
    }

    @Override
    public BaseFragment getPreviousFragment(boolean forceRefresh) {

        super.getPreviousFragment(forceRefresh);

        // With forceRefresh and a pending notice id, the fragment jumps to that notice if
        // findPosition locates it and reloads. An unknown id leaves the current page as it is.
        if (forceRefresh) {

            String noticeId = pendingTag;
            if (noticeId != null) {

                int index = findPosition(noticeId);
                if (index > -1) {

                    setPosition(index);
                    loadNotice();
                }
            }
        }

        return null;
    }

    /**
     * Fetches the detail for position and, on success, tells the listener, stores the result and
     * rebuilds the pager. Callers must keep position inside noticeData.notices, because get throws
     * otherwise.
     */
    public void loadNotice() {

        currentNotice = noticeData.notices.get(position);

        showProgress(R.string.common_getting_data_progress_message);

        String incorporateId;
        // A registered user, or one with user info and a current code, gets the incorporate id of
        // the membership with the notice's headCode. Everyone else gets the stored one.
        if (CLApplication.instance.getSettingsStore().isReauthRequired() || (CLApplication.instance.getSettingsStore().getAccountId() != null && CLApplication.instance.getCurrentCode() != null)) {
            incorporateId = CLApplication.instance.getUserData().findIncorporateId(currentNotice.headCode);
        } else {
            incorporateId = CLApplication.instance.getSettingsStore().getIncorporateId();
        }

        NoticeDetailRequest detailRequest = new NoticeDetailRequest(incorporateId, currentNotice);
        detailRequest.execute(new BaseRequest.Listener() {

            @Override
            public void onSuccess(BaseRequest task, BaseModel model) {

                // The listener is told before the progress dialog closes; the list screen uses it
                // to mark the notice read.
                if (NoticeDetailFragment.this.getListener() != null) {
                    getListener().onSelected(NoticeDetailFragment.this, currentNotice);
                }

                requestClose();

                currentDetail = (NoticeDetail)model;

                // getResources() throws IllegalStateException once the fragment is no longer attached
                try {
                    NoticeDetailFragment.this.getResources().getString(R.string.dummy_4digits);
                } catch (IllegalStateException ex) {

                    // When detached, no pager is built, but an earned-points detail still clears
                    // the pending point, as instantiateItem would have done after its dialog.
                    if (currentDetail.pointsEarned > 0) {
                        CLApplication.instance.getSettingsStore().setPendingPoint(null);
                    }
                    return;
                }

                initPager();
            }

            @Override
            public void onError(BaseRequest task, int code, String message) {

                requestClose();

                // An empty message is replaced with a formatted default naming the notifications
                // tab.
                if (message.length() == 0) {
                    message = CLApplication.instance.getString(R.string.common_no_detail_data_format, CLApplication.instance.getString(R.string.tab_item_notification));
                }

                showConfirmDialog(code, 1, message);
            }
        });
    }

    /**
     * Returns the index of the matching notice, or -1. An id of at most 8 characters is compared
     * with characters 1 through 8 of infoId, so the id 12345678 matches an infoId whose second to
     * ninth characters are 12345678. Longer ids must equal infoId exactly.
     */
    public int findPosition(String noticeId) {

        ArrayList<InfoNotice> notices = noticeData.notices;

        for (int i = 0; i < notices.size(); i++) {

            if (noticeId.length() <= 8) {

                if (notices.get(i).infoId.substring(1, 9).equals(noticeId)) {
                    return i;
                }
            } else if (notices.get(i).infoId.equals(noticeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new adapter is created on each successful load and the pager jumps straight to position,
     * so that page is instantiated with the fresh currentDetail.
     */
    private void initPager() {

        viewPager = (CustomViewPager) rootView.findViewById(R.id.detailViewPager);
        pagerAdapter = new DetailPagerAdapter(inflater);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
    }
}
