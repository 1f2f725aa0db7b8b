/*
 * Keeps a screen's title-bar state in public fields and pushes each change to the host
 * TitleBarActivity when one is attached. Setters store the value first, so a fragment that is not
 * yet attached keeps it until registerWithHost hands the whole fragment to applyTitleBar.
 * Lifecycle callbacks report to TraceLog. onCreateView and onDestroyView register and unregister
 * up to two broadcast receivers for actions a subclass sets beforehand, forwarding intents to
 * onPrimaryBroadcast and onSecondaryBroadcast. Navigation goes through the TabNavigator given by
 * setNavigator, while progress messages and dialogs go through the host.
 */
package app.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.ConfirmDialog;
import app.navigation.TabNavigator;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * Base class for screens shown inside a TitleBarActivity. It holds the title-bar state (texts,
 * icons, enabled flags) and hands it to the host through the TitleBarSource getters.
 */
public abstract class BaseFragment extends Fragment implements TitleBarActivity.TitleBarSource {

    /**
     * Plain flag written by setActive and read by isActive; nothing in this class reacts to it.
     */
    public boolean active;

    /**
     * All four enabled flags start true; each matching setter stores its flag and forwards it to
     * the same-named host call when a host is attached.
     */
    public boolean leftItemsEnabled = true;
    public boolean leftItems2Enabled = true;
    public boolean rightItemsEnabled = true;
    public boolean rightItems2Enabled = true;

    /**
     * Resource ids default to 0. A text item can be given either as a resource id or as a String
     * field, and both are passed to the host together, for example setLeftText(leftTextRes,
     * leftText).
     */
    public int rightTextRes;
    public int titleRes;
    public int subtitleRes;
    public int iconResId;
    public int leftTextRes;
    public int secondaryIconRes;
    public int rightImage2Res;

    public int leftImage2Res;

    public String leftText;
    public String rightText;
    public String title;
    public String subtitle;

    private int containerId;
    private TabNavigator navigator;

    /**
     * Receivers exist only between onCreateView and onDestroyView, and only for actions that were
     * non-null when the view was created.
     */
    private BroadcastReceiver primaryReceiver;
    /**
     * Must be set before super.onCreateView runs; a later change takes effect only once the view
     * is destroyed and created again.
     */
    public String primaryAction;
    private BroadcastReceiver secondaryReceiver;
    public String secondaryAction;

    /**
     * Cleared in onCreate, so a value set through setPendingTag before the fragment is created is
     * lost.
     */
    public String pendingTag;

    /**
     * Stops a second registration if onCreateView runs again before onDestroyView;
     * unregisterReceivers clears it so that a recreated view registers afresh.
     */
    private boolean receiversRegistered;

    /**
     * Like the other update helpers, does nothing while getActivity() is null and leaves the
     * stored field for the next full apply through registerWithHost.
     */
    private void updateLeftText() {
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setLeftText(leftTextRes, leftText);
        }
    }

    private void updateRightText() {
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setRightText(rightTextRes, rightText);
        }
    }

    /**
     * Sends both the title and the subtitle values in one call, so changing any one of them
     * refreshes all four.
     */
    private void updateTitles() {
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setTitles(titleRes, title, subtitleRes, subtitle);
        }
    }

    @Override
    public int getRightImage() {
        return secondaryIconRes;
    }

    /**
     * Returns this so the call can be chained right after constructing the fragment.
     */
    public BaseFragment setPendingTag(String pendingTag) {
        this.pendingTag = pendingTag;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TraceLog.log(this.getClass(), "onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TraceLog.log(this.getClass(), "onCreate(" + (savedInstanceState == null ? "null)" : "savedInstanceState)"));
        pendingTag = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base returns null, so a subclass that shows content inflates its own view, and it
        // must still call super for the receivers to be registered.
        super.onCreateView(inflater, container, savedInstanceState);
        TraceLog.log(this.getClass(), "onCreateView(" + (savedInstanceState == null ? "null)" : "savedInstanceState)"));
        if (!receiversRegistered) {
            receiversRegistered = true;
            if (primaryAction != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(primaryAction);
                // The anonymous receiver only forwards to an overridable hook, so subclasses
                // handle broadcasts without managing registration themselves.
                primaryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onPrimaryBroadcast(intent);
                    }
                };
                // Registered on the activity rather than the fragment, which is why
                // unregisterReceivers has to run against that same activity before the view goes
                // away.
                getActivity().registerReceiver(primaryReceiver, filter);
            }
            if (secondaryAction != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(secondaryAction);
                secondaryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onSecondaryBroadcast(intent);
                    }
                };
                getActivity().registerReceiver(secondaryReceiver, filter);
            }
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TraceLog.log(this.getClass(), "onDestroyView()");
        // Pairs with the registration in onCreateView, so receivers never outlive the view and a
        // back-stack round trip registers them again exactly once.
        unregisterReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TraceLog.log(this.getClass(), "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TraceLog.log(this.getClass(), "onDetach()");
    }

    @Override
    public int getLeftTextRes() {
        return leftTextRes;
    }

    /**
     * Empty by default; override to handle intents for primaryAction. Without a Handler argument,
     * registerReceiver delivers these on the main thread.
     */
    public void onPrimaryBroadcast(Intent intent) {
    }

    public void onSecondaryBroadcast(Intent intent) {
    }

    private void unregisterReceivers() {
        // The flag is cleared first so the next onCreateView registers again. Each receiver field
        // is nulled after unregistering, so a second call skips it.
        receiversRegistered = false;
        if (primaryReceiver != null) {
            getActivity().unregisterReceiver(primaryReceiver);
            primaryReceiver = null;
        }
        if (secondaryReceiver != null) {
            getActivity().unregisterReceiver(secondaryReceiver);
            secondaryReceiver = null;
        }
    }

    @Override
    public boolean isLeftItems2Enabled() {
        return leftItems2Enabled;
    }

    @Override
    public String getRightText() {
        return rightText;
    }

    @Override
    public String getLeftText() {
        return leftText;
    }

    @Override
    public int getRightTextRes() {
        return rightTextRes;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getSubtitleRes() {
        return subtitleRes;
    }

    @Override
    public void onResume() {
        super.onResume();
        TraceLog.log(this.getClass(), "onResume()");
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public void onRightItemsClick() {
    }

    @Override
    public void onLeftItems2Click() {
    }

    @Override
    public void onLeftItemsClick() {
    }

    @Override
    public void onStart() {
        super.onStart();
        TraceLog.log(this.getClass(), "onStart()");
    }

    @Override
    public boolean isLeftItemsEnabled() {
        return leftItemsEnabled;
    }

    @Override
    public void onPause() {
        super.onPause();
        TraceLog.log(this.getClass(), "onPause()");
    }

    @Override
    public int getLeftImage2() {
        return leftImage2Res;
    }

    @Override
    public int getRightImage2() {
        return rightImage2Res;
    }

    @Override
    public void onRightItems2Click() {
    }

    @Override
    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public boolean isRightItemsEnabled() {
        return rightItemsEnabled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TraceLog.log(this.getClass(), "onSaveInstanceState()");
    }

    @Override
    public boolean isRightItems2Enabled() {
        return rightItems2Enabled;
    }

    @Override
    public void onStop() {
        super.onStop();
        TraceLog.log(this.getClass(), "onStop()");
    }

    @Override
    public void onCenterClick() {
    }

    @Override
    public boolean isCenterClickable() {
        // False by default, so center clicks stay off unless a subclass overrides both this and
        // onCenterClick.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both reads give the same pixel size, and the spacer gets the difference. For example, a
        // tab_bar_height of 50 px gives (int)(50 * 1.4) = 70, so marginSpace becomes 70 - 50 = 20
        // px.
        int heightDefault = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);

        double heightdp = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        int heightNavigation = (int) (heightdp * 1.4);

        try {
            // The background is set before the spacer is touched, so a layout without marginSpace
            // still gets its color. In that case findViewById returns null, and the resulting
            // NullPointerException lands in the catch.
            View contentsLayout = view.findViewById(R.id.contentsLayout);
            if (contentsLayout != null) {
                // A null color from the config leaves the layout's own background unchanged.
                Integer colorValue = CLApplication.getColorConfig().getBackgroundColor();
                if (colorValue != null) {
                    contentsLayout.setBackgroundColor(colorValue);
                }
            }

            ViewGroup.LayoutParams params = view.findViewById(R.id.marginSpace).getLayoutParams();
            if (params != null) {
                params.height = heightNavigation - heightDefault;

                view.findViewById(R.id.marginSpace).setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the message the host opened through showProgress; without a host nothing happens.
     */
    public void requestClose() {
        if (getHostActivity() != null) {
            getHostActivity().dismissMessage();
        }
    }

    @Override
    public int getLeftImage() {
        return iconResId;
    }

    public TitleBarActivity getHostActivity() {
        // The activity must be a TitleBarActivity; the result is null while the fragment is
        // detached.
        return (TitleBarActivity) getActivity();
    }

    public int getColorCompat(int color) {
        // Below M it falls back to Resources.getColor, which takes no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(getContext(), color);
        } else {
            return getResources().getColor(color);
        }
    }

    public Drawable getDrawableCompat(int drawable) {
        // Below LOLLIPOP it falls back to Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getContext().getDrawable(drawable);
        } else {
            return getResources().getDrawable(drawable);
        }
    }

    /**
     * Hands the whole fragment to the host as its TitleBarSource, so values set while detached
     * reach the title bar; does nothing without a host.
     */
    public void registerWithHost() {
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.applyTitleBar(this);
        }
    }

    public TabNavigator getNavigator() {
        return navigator;
    }

    public int getContainerId() {
        return containerId;
    }

    /**
     * The base returns null for both neighbours; subclasses override them to supply adjacent
     * screens.
     */
    public BaseFragment getNextFragment(boolean decremental) {
        return null;
    }

    public BaseFragment getPreviousFragment(boolean decremental) {
        return null;
    }

    public void tintDrawable(Drawable drawable, final int tintColor) {
        // Both branches use SRC_IN, which keeps the drawable's alpha shape and replaces its colors
        // with tintColor; the BlendMode form needs Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(tintColor, BlendMode.SRC_IN));
        } else {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setViewBackground(View view, Drawable drawable) {
        // setBackground needs JELLY_BEAN; earlier versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public boolean shouldShowInterstitial() {
        // isVisible() is checked first, so while the fragment is not added the host, which may
        // then be null, is never queried. Otherwise the fragment must also be the navigator's
        // current one, and the app must be active and not paused.
        return isVisible() && getHostActivity().getNavigator().isCurrentFragment(this) && !CLApplication.isPaused() && CLApplication.isActive();
    }

    public void setRightImage2(int iconResId) {
        this.rightImage2Res = iconResId;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setRightImage2(iconResId);
        }
    }

    public void setTitleRes(int titleRes) {
        // Goes through updateTitles, so the subtitle values are resent along with the title.
        this.titleRes = titleRes;
        updateTitles();
    }

    public void setTitle(String text) {
        this.title = text;
        updateTitles();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        updateTitles();
    }

    /**
     * The subtitle counts as present when either a text or a nonzero string resource is set.
     */
    public boolean hasSubtitle() {
        return subtitle != null || subtitleRes != 0;
    }

    /**
     * Drives the host's right image, which getRightImage also reports.
     */
    public void setSecondaryIconRes(int iconResId) {
        this.secondaryIconRes = iconResId;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setRightImage(iconResId);
        }
    }

    public void setSubtitleRes(int subtitleRes) {
        // Only stores the value. The host sees it on the next updateTitles call from another title
        // setter, or on registerWithHost.
        this.subtitleRes = subtitleRes;
    }

    public void setRightTextRes(int rightTextRes) {
        this.rightTextRes = rightTextRes;
        updateRightText();
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        updateRightText();
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
        updateLeftText();
    }

    public void setLeftTextRes(int leftTextRes) {
        this.leftTextRes = leftTextRes;
        updateLeftText();
    }

    public void setLeftImage2(int iconResId) {
        this.leftImage2Res = iconResId;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setLeftImage2(iconResId);
        }
    }

    /**
     * iconResId is the left image; pushFragment presets it on each fragment it pushes.
     */
    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setLeftImage(iconResId);
        }
    }

    public void setLeftItemsEnabled(boolean leftItemsEnabled) {
        this.leftItemsEnabled = leftItemsEnabled;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setLeftItemsEnabled(leftItemsEnabled);
        }
    }

    public void setLeftItems2Enabled(boolean leftItems2Enabled) {
        this.leftItems2Enabled = leftItems2Enabled;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setLeftItems2Enabled(leftItems2Enabled);
        }
    }

    public void setRightItemsEnabled(boolean rightItemsEnabled) {
        this.rightItemsEnabled = rightItemsEnabled;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setRightItemsEnabled(rightItemsEnabled);
        }
    }

    public void setRightItems2Enabled(boolean rightItems2Enabled) {
        this.rightItems2Enabled = rightItems2Enabled;
        TitleBarActivity host = getHostActivity();
        if (host != null) {
            host.setRightItems2Enabled(rightItems2Enabled);
        }
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setNavigator(TabNavigator navigator) {
        this.navigator = navigator;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Both overloads show a host message that requestClose later dismisses; the int overload
     * passes a string resource id.
     */
    public void showProgress(String text) {
        if (getHostActivity() != null) {
            getHostActivity().showMessage(text);
        }
    }

    public void showProgress(int resId) {
        if (getHostActivity() != null) {
            getHostActivity().showMessageById(resId);
        }
    }

    public void goBack() {
        // Needs setNavigator to have been called, because getNavigator() is used without a null
        // check. The keyboard is hidden only if a host remains.
        getNavigator().goBack();
        if (getHostActivity() != null) {
            getHostActivity().hideKeyboard();
        }
    }

    public void pushFragment(BaseFragment fragment) {
        // Every pushed fragment gets the arrow icon and the back label as its left item,
        // overwriting any values it held. These are direct field writes, so no host call is made
        // at this point.
        fragment.iconResId = R.drawable.arow;
        fragment.leftTextRes = R.string.back;
        // Requires a navigator. A fragment that has just left the stack (goBack) may
        // still push its successor; it has no host then.
        getNavigator().push(fragment);
        if (getHostActivity() != null) {
            getHostActivity().hideKeyboard();
        }
    }

    public void showMessageDialog(int code, int shownCode, String title, String text) {
        // The dialog only appears when both codes are equal, and while the fragment has a host (a
        // request can answer after the user has left). The title argument is not used.
        if (code == shownCode && getHostActivity() != null) {
            ConfirmDialog confirmDilog = new ConfirmDialog(this, null);

            confirmDilog.setMessage(text);
            confirmDilog.showDialog();
        }
    }

    public void showConfirmDialog(int code, int shownCode, String text) {
        // Follows the same code check as showMessageDialog: code 3 with shownCode 3 shows the
        // text, while code 3 with shownCode 4 shows nothing.
        showMessageDialog(code, shownCode, null, text);
    }
}
