package app.navigation;

import app.ui.base.BaseFragment;

/**
 * One tab of the main screen: the container of its fragments, its root fragment and the views of
 * its item in the tab bar. The same type as TabNavigator.Tab.
 */
public class TabEntry extends TabNavigator.Tab {

    /**
     * Adds nothing to TabNavigator.Tab. The root fragment becomes the first and lowest entry of
     * the tab's stack.
     */
    public TabEntry(int containerId, BaseFragment root, int layoutId, int imageViewId, int textViewId, int iconRes) {
        super(containerId, root, layoutId, imageViewId, textViewId, iconRes);
    }
}
