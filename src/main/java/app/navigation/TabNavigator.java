package app.navigation;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.ThemeColors;
import app.ui.base.BaseFragment;
import app.ui.base.TitleBarActivity;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * Keeps one stack of fragments per tab, each in its own container, and the tab bar that switches
 * between them. The fragment on top of the selected tab gives the title bar.
 * <p>
 * Hooks called on the fragments: getPreviousFragment(true) when a fragment is shown again (tab
 * switch, back, tab argument), getNextFragment(popped) when it is hidden (push over it, tab
 * switch, back out of it).
 */
public class TabNavigator {

    /** state while no screen asked otherwise (HistoryDetailFragment loads only in state 1) */
    private static final int STATE_DEFAULT = 1;

    /**
     * The disabled alpha is set on the whole tab item, and the unselected alpha only on its icon
     * and text. The two multiply, so the icon of a disabled, unselected tab draws at 0.333 × 0.6 ≈
     * 0.2.
     */
    private static final float DISABLED_ALPHA = 0.333f;
    private static final float UNSELECTED_ALPHA = 0.6f;

    /**
     * One tab: its container, its stack of fragments (root first) and the ids of its tab bar item.
     */
    public static class Tab {
        private final int containerId;
        private final int layoutId;
        private final int imageViewId;
        private final int textViewId;
        private final int iconRes;
        /**
         * The stack is never empty. The constructor adds the root, and goBack stops at one entry,
         * so getFragment can always read the last element.
         */
        private final List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        private boolean disabled;
        private TextView badgeView;

        public Tab(int containerId, BaseFragment root, int layoutId, int imageViewId, int textViewId, int iconRes) {
            this.containerId = containerId;
            this.layoutId = layoutId;
            this.imageViewId = imageViewId;
            this.textViewId = textViewId;
            this.iconRes = iconRes;
            fragments.add(root);
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getImageViewId() {
            return imageViewId;
        }

        public int getTextViewId() {
            return textViewId;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        /** the fragment on top of this tab's stack */
        public BaseFragment getFragment() {
            return fragments.get(fragments.size() - 1);
        }

        /** this tab's stack, root first */
        public List<BaseFragment> getFragments() {
            return fragments;
        }
    }

    private final TitleBarActivity activity;
    private Tab[] tabs;
    private int currentIndex;
    private int state = STATE_DEFAULT;

    public TabNavigator(TitleBarActivity activity, Tab[] tabs) {
        this.activity = activity;
        // This must run before init. It removes every fragment in the tabs' containers, so running
        // it afterwards would also remove the fragments init has just added.
        removeRestoredFragments(tabs);
        init(tabs);
    }

    // tabs

    public Tab[] getTabs() {
        return tabs;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Replaces all tabs (and their fragments) and shows the first one. */
    public void setTabs(Tab[] newTabs) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Badge views are attached to the tab item views, not to the tabs. If a new tab uses the
        // same item layout, getBadgeView would add a second badge unless the old one is removed
        // here.
        for (Tab tab : tabs) {
            for (BaseFragment fragment : tab.fragments) {
                transaction.remove(fragment);
            }
            if (tab.badgeView != null) {
                ((ViewGroup) tab.badgeView.getParent()).removeView(tab.badgeView);
                tab.badgeView = null;
            }
        }
        // This commits before init, so the removals run before the new fragments are added to the
        // same containers.
        commit(transaction);
        init(newTabs);
    }

    public void setTabDisabled(int index, boolean disabled) {
        tabs[index].setDisabled(disabled);
        updateTabItem(index);
    }

    /** Marks the tab as selected in the tab bar. */
    public void selectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            // Every item is updated, so the tab that was selected before loses its selected look.
            View item = activity.findViewById(tabs[i].layoutId);
            if (item != null) {
                item.setSelected(i == index);
            }
            updateTabItem(i, i == index);
        }
    }

    /** Switches to the tab: its container is shown and its top fragment gives the title bar. */
    public void showTab(int index) {
        // Choosing the current tab fires no hooks at all. For that case setTabArgument calls the
        // hook itself.
        if (index == currentIndex) {
            return;
        }
        BaseFragment previous = getTopFragment();
        // The hook is called before currentIndex changes, because getTopFragment reads
        // currentIndex.
        previous.getNextFragment(false);
        currentIndex = index;
        showContainer();
        selectTab(index);
        BaseFragment fragment = getTopFragment();
        fragment.registerWithHost();
        // The state is reset before the hook runs. A state the shown fragment sets inside
        // getPreviousFragment therefore stays.
        state = STATE_DEFAULT;
        fragment.getPreviousFragment(true);
    }

    /**
     * Hands an id (a notice or coupon id) to the fragment on top of the tab and shows that tab. The
     * fragment opens it when it is shown.
     */
    public void setTabArgument(int index, String id) {
        // The id goes to the top fragment of the target tab, which may not be its root.
        getTopFragment(index).setPendingTag(id);
        if (index == currentIndex) {
            // showTab would return early for the current tab, so the hook is called here directly
            // to let the fragment open the id.
            getTopFragment().getPreviousFragment(true);
        } else {
            showTab(index);
        }
    }

    // badges

    public void setBadgeCount(int index, int count) {
        TextView badge = getBadgeView(index);
        if (badge == null) {
            return;
        }
        // Counts above 99 are capped: 150 shows "99+". A count of 0 or below hides the badge.
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setTabBadgeVisible(int index, boolean visible) {
        TextView badge = getBadgeView(index);
        if (badge != null) {
            // A badge whose text was never set stays hidden, even when asked to be visible.
            badge.setVisibility(visible && badge.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // stack of the current tab

    public void push(BaseFragment fragment) {
        Tab tab = tabs[currentIndex];
        BaseFragment previous = tab.getFragment();
        // The hook runs while the previous fragment is still the top of the stack.
        previous.getNextFragment(false);
        fragment.setNavigator(this);
        fragment.setContainerId(tab.containerId);
        // The fragment is added to the stack before the transaction, so any call made while the
        // transaction runs already sees it as the top.
        tab.fragments.add(fragment);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // The fragment under it is hidden, not removed. It keeps its view and state, and goBack
        // only has to show it again.
        transaction.hide(previous);
        transaction.add(tab.containerId, fragment);
        commit(transaction);
        state = STATE_DEFAULT;
        fragment.registerWithHost();
    }

    /**
     * Removes the top fragment of the current tab and shows the one under it.
     *
     * @return false when the tab is at its root (nothing is removed)
     */
    public boolean goBack() {
        Tab tab = tabs[currentIndex];
        // The root is never removed. The caller gets false and decides what back does then.
        if (tab.fragments.size() <= 1) {
            return false;
        }
        BaseFragment removed = tab.fragments.remove(tab.fragments.size() - 1);
        // Here getNextFragment gets true because this fragment leaves the stack for good. A push
        // or a tab switch passes false.
        removed.getNextFragment(true);
        BaseFragment fragment = tab.getFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Removing the old top and showing the new one happen in one transaction, so the container
        // never shows both or neither.
        transaction.remove(removed);
        transaction.show(fragment);
        commit(transaction);
        fragment.registerWithHost();
        state = STATE_DEFAULT;
        fragment.getPreviousFragment(true);
        return true;
    }

    public boolean isCurrentFragment(BaseFragment fragment) {
        // Compares by identity with the top fragment of the current tab only. A fragment on top of
        // another tab gives false.
        return fragment == getTopFragment();
    }

    // state

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    // internals

    private BaseFragment getTopFragment() {
        return getTopFragment(currentIndex);
    }

    private BaseFragment getTopFragment(int index) {
        return tabs[index].getFragment();
    }

    private void init(Tab[] newTabs) {
        tabs = newTabs;
        // Every new set of tabs starts on the first tab with the default state.
        currentIndex = 0;
        state = STATE_DEFAULT;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the index for the listener. The listener reads tabs[index] when it
            // is clicked, so setTabDisabled takes effect without installing a new listener.
            final int index = i;
            Tab tab = tabs[i];
            for (BaseFragment fragment : tab.fragments) {
                fragment.setNavigator(this);
                fragment.setContainerId(tab.containerId);
                // The fragments of every tab are added at once. Only the current tab's container
                // is made visible, by showContainer.
                transaction.add(tab.containerId, fragment);
            }
            View item = activity.findViewById(tab.layoutId);
            if (item != null) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!tabs[index].disabled) {
                            showTab(index);
                        }
                    }
                });
            }
            ImageView image = (ImageView) activity.findViewById(tab.imageViewId);
            // An iconRes of 0 keeps the icon the layout already has.
            if (image != null && tab.iconRes != 0) {
                image.setImageResource(tab.iconRes);
            }
        }
        commit(transaction);
        applyColors();
        showContainer();
        selectTab(currentIndex);
        // Only the first tab's top fragment registers with the host. No getPreviousFragment hook
        // is called on start.
        getTopFragment().registerWithHost();
    }

    /** Fragments the system restored into the tab containers would lie under the new ones. */
    private void removeRestoredFragments(Tab[] newTabs) {
        FragmentManager manager = activity.getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        // Returns early when the manager holds no fragments, as on a first start.
        if (fragments == null || fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : fragments) {
            for (Tab tab : newTabs) {
                // For a fragment added to a container, getId() is that container's id. The break
                // makes sure each fragment is removed only once.
                if (fragment != null && fragment.getId() == tab.containerId) {
                    transaction.remove(fragment);
                    break;
                }
            }
        }
        commit(transaction);
    }

    private void commit(FragmentTransaction transaction) {
        // commitAllowingStateLoss does not throw after the activity has saved its state.
        // executePendingTransactions then runs the transaction now, so the views and hooks called
        // next see its result.
        transaction.commitAllowingStateLoss();
        try {
            activity.getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            // Asked from a fragment's own lifecycle call (HistoryMenuFragment goes back in onResume):
            // the manager is busy, and runs the queued transaction right after.
        }
    }

    private void showContainer() {
        for (int i = 0; i < tabs.length; i++) {
            View container = activity.findViewById(tabs[i].containerId);
            if (container != null) {
                // GONE rather than INVISIBLE, so hidden containers take no space in the layout.
                container.setVisibility(i == currentIndex ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Tab bar colours: text and icon colour 7 (home 8), the bar a fade of colour 18. */
    private void applyColors() {
        ThemeColors colors = CLApplication.getColorConfig();
        for (Tab tab : tabs) {
            // The home tab is recognised by its item layout id, and only it uses colour 8.
            int color = tab.layoutId == R.id.tabItemHomeLayout ? colors.getColor8() : colors.getColor7();
            TextView text = (TextView) activity.findViewById(tab.textViewId);
            if (text != null) {
                text.setTextColor(color);
            }
            ImageView image = (ImageView) activity.findViewById(tab.imageViewId);
            if (image != null) {
                image.setColorFilter(color);
            }
        }
        View bar = activity.findViewById(R.id.tabBarLinearLayout);
        if (bar != null) {
            int c0 = colors.getColor18();
            // The three gradient stops are colour 18 at full alpha, then at (int)(255 × 0.94) =
            // 239, then at (int)(255 × 0.75) = 191.
            GradientDrawable gd = colors.createGradientDefault(GradientDrawable.Orientation.TOP_BOTTOM, c0,
                    colors.argbWithAlpha(c0, (int) (255 * 0.94)),
                    colors.argbWithAlpha(c0, (int) (255 * 0.75)));
            bar.setBackgroundDrawable(gd);
        }
    }

    private void updateTabItem(int index) {
        updateTabItem(index, index == currentIndex);
    }

    /** A disabled tab is dimmed; an unselected one a little. */
    private void updateTabItem(int index, boolean selected) {
        Tab tab = tabs[index];
        View item = activity.findViewById(tab.layoutId);
        if (item != null) {
            // This alpha applies to the whole item. The selection alpha below applies to the icon
            // and text inside it, on top of this one.
            item.setAlpha(tab.disabled ? DISABLED_ALPHA : 1f);
        }
        float alpha = selected ? 1f : UNSELECTED_ALPHA;
        View image = activity.findViewById(tab.imageViewId);
        if (image != null) {
            image.setAlpha(alpha);
        }
        View text = activity.findViewById(tab.textViewId);
        if (text != null) {
            text.setAlpha(alpha);
        }
    }

    /** The tab bar has no badge view: one is made in the tab item the first time it is needed. */
    private TextView getBadgeView(int index) {
        Tab tab = tabs[index];
        // The badge is made once per tab and kept. setTabs removes it from its parent together
        // with the old tabs.
        if (tab.badgeView == null) {
            View item = activity.findViewById(tab.layoutId);
            // An item that is missing or not a RelativeLayout gets no badge. The badge methods
            // then do nothing.
            if (!(item instanceof RelativeLayout)) {
                return null;
            }
            float density = activity.getResources().getDisplayMetrics().density;
            // The badge is 18dp high; at density 2 (xhdpi) that is 36px. It is also at least as
            // wide as it is high, so one digit sits in a circle and "99+" stretches it into an
            // oval.
            int size = (int) (18 * density);
            TextView badge = new TextView(activity);
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(size);
            badge.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
            ShapeDrawable background = new ShapeDrawable(new OvalShape());
            background.getPaint().setColor(0xFFE53935);
            badge.setBackgroundDrawable(background);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Starts hidden, and stays so until setBadgeCount gets a count above 0.
            badge.setVisibility(View.GONE);
            ((RelativeLayout) item).addView(badge, params);
            tab.badgeView = badge;
        }
        return tab.badgeView;
    }
}
