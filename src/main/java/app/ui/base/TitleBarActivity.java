/*
 * Base activity that drives a shared title bar and back navigation. applyTitleBar reads a
 * TitleBarSource and pushes its title or subtitle, left and right text and images, secondary
 * images, enabled states, center click and background color into fixed view ids. Left and right
 * texts and images are also copied into mirror views listed in dummyIds. setupTitleBarClicks wires
 * a press highlight and routes clicks to whatever titleSource holds when they arrive, so a source
 * must be applied before the bar is tapped. One progress dialog is tracked in messageDialog and is
 * shown or dismissed only while CLApplication reports the app active, and lifecycle callbacks are
 * logged through TraceLog.
 */
package app.ui.base;

import android.support.v4.app.FragmentActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import account.fragment.HomeFragment;
import app.core.ThemeColors;
import app.dialog.ConfirmDialog;
import app.dialog.ProgressDialog;
import app.navigation.TabEntry;
import app.navigation.TabNavigator;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

@SuppressLint("UseSparseArrays")
public abstract class TitleBarActivity extends FragmentActivity
{
    /**
     * Stays null until initNavigator runs, and onKeyDown ignores the back key while it is null.
     */
    public TabNavigator navigator;

    /**
     * Static and shared by all instances, it is filled once below and only read afterwards. Ids
     * that are not keys, such as the title texts, get no mirror.
     */
    public static final HashMap<Integer, Integer> dummyIds = new HashMap<Integer, Integer>();

    // Each title bar view mirrored by a dummy view that receives the same content
    static
    {
        dummyIds.put(R.id.titleBarLeftImage, R.id.titleBarLeftDummyImage);
        dummyIds.put(R.id.titleBarLeftText, R.id.titleBarLeftDummyText);
        dummyIds.put(R.id.titleBarLeftImage2, R.id.titleBarLeftDummyImage2);
        dummyIds.put(R.id.titleBarRightImage, R.id.titleBarRightDummyImage);
        dummyIds.put(R.id.titleBarRightText, R.id.titleBarRightDummyText);
        dummyIds.put(R.id.titleBarRightImage2, R.id.titleBarRightDummyImage2);
    }
    
    /**
     * Holds at most one progress dialog: showMessage replaces it, and dismissMessage clears it
     * only when the app is active.
     */
    private ProgressDialog messageDialog;
    
	public void setPendingDialog(ConfirmDialog dialog) {}

    public void dismissMessage()
    {
        if (messageDialog != null)
		{
		    if (CLApplication.isActive())
		    {
			messageDialog.dismiss();
			messageDialog = null;
		    }
		    else
		    {
			// While the app is inactive the dialog is only flagged and the reference is kept, so a
			// later dismissMessage can still close it.
			messageDialog.setDismissPending(true);
		    }
		}
    }
    
    public TabNavigator getNavigator()
    {
	return navigator;
    }
    
    public void hideKeyboard()
    {
	View v = getCurrentFocus();
	// With no focused view there is no window token to hide the keyboard from.
	if (v != null)
	{
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
    }

    /**
     * For a screen without a navigator (the modal screen): the fragment gives the title bar.
     */
    public void setRootFragment(BaseFragment fragment)
    {
	// BaseFragment is passed as a TitleBarSource, so the fragment itself supplies the bar's
	// content and receives its clicks.
	applyTitleBar(fragment);
    }

    public void initNavigator(final TabEntry[]tabs)
    {
    	
	// Replaces any earlier navigator; the back key and the arrow click use whichever one is
	// current.
	navigator = new TabNavigator(this, tabs);
    }
    
    /**
     * Res and image getters use 0 for none, and string getters use null; a non-null string wins
     * over its res id, and an image of 0 hides that image.
     */
    public interface TitleBarSource
    {
    	boolean isRightItems2Enabled();
    	boolean isLeftItems2Enabled();
        int getTitleRes();
        int getSubtitleRes();
        int getLeftTextRes();
        int getRightTextRes();
        String getTitle();
        String getSubtitle();
        String getLeftText();
        String getRightText();
        int getLeftImage();
        int getLeftImage2();
        int getRightImage2();
        int getRightImage();
        boolean isLeftItemsEnabled();
        boolean isRightItemsEnabled();
        void onLeftItemsClick();
        void onLeftItems2Click();
        
        void onRightItemsClick();
        void onRightItems2Click();
        
        void onCenterClick();
        boolean isCenterClickable();
    }

    /**
     * A single instance is shared by all four item layouts. It returns false so each layout's own
     * click handling still runs after the highlight change.
     */
    public View.OnTouchListener pressListener = new View.OnTouchListener()
    {
	private Rect pressedBounds;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
	    switch (event.getAction())
	    {
	    case MotionEvent.ACTION_DOWN:
		// Highlight the background
		pressedBounds = new Rect(0, 0, view.getWidth(), view.getHeight());
		view.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.pressed_button_bg));
		break;

	    case MotionEvent.ACTION_MOVE:
		// If the touch has gone out of bounds, remove the highlight
		if (!pressedBounds.contains((int) event.getX(), (int) event.getY()))
		{
		    view.setBackgroundColor(0);
		}
		break;

	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
		// Remove any eventual highlight
	    view.setBackgroundColor(0);
		break;
	    }

	    return false;
	}
    };

    /**
     * Set only by applyTitleBar with a non-null source. Click listeners read it at click time, so
     * they always follow the latest source.
     */
    public TitleBarSource titleSource;

    private boolean hasContent(boolean optionEnabled, String str, int resId, int image)
    {
    	// For example, enabled true with null text, res 0 and image 0 gives false, so an item with
    	// nothing to show is disabled.
    	return optionEnabled && (str != null || resId != 0 || image != 0);
    }
    
    private void setTitleImage(int resId, int image)
    {
        setTitleImageOrDummy(resId, image, false);
    }
    
    /**
     * An image of 0 hides the view with GONE. The dummy flag stops after one hop to the mirror, so
     * the mirror gets the same image but no further lookup.
     */
    private void setTitleImageOrDummy(int resId, int image, boolean dummy)
    {
        ImageView iv = (ImageView) findViewById(resId);
        if (image == 0)
        {
            iv.setVisibility(View.GONE);
        }
        else
        {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(image);
        }
        if (!dummy)
        {
            if (dummyIds.containsKey(resId))
            {
                setTitleImageOrDummy(dummyIds.get(resId), image, true);
            }
        }
    }

    private void tintImageThemed(int resId)
    {
        ImageView iv = (ImageView) findViewById(resId);
        // SRC_ATOP recolors the opaque pixels and keeps the image's alpha, so the icon shape stays
        // the same.
        iv.setColorFilter(CLApplication.getColorConfig().getColor6(), PorterDuff.Mode.SRC_ATOP);
    }
    
    private void tintImage(int resId, int color)
    {
        ImageView iv = (ImageView) findViewById(resId);
        iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    private void setTitleText(int resId, int textResId, String text)
    {
    	applyText(resId, textResId, text, CLApplication.getColorConfig().getColor6(), false);
    }

    /**
     * The string wins over the res id. With text null and a non-zero textResId, the resolved
     * string is shown; with neither, the view is hidden. The mirror receives the already-resolved
     * text but always uses color 6, whatever color this call used.
     */
    private void applyText(int resId, int textResId, String text, int color, boolean dummy)
    {
        TextView tv = (TextView) findViewById(resId);
        tv.setTextColor(color);
        if (text == null && textResId != 0)
        {
            text = getResources().getString(textResId);
        }
        if (text == null)
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
        if (!dummy)
        {
            if (dummyIds.containsKey(resId))
            {
                propagateText(dummyIds.get(resId), textResId, text, true);
            }
        }
    }

    private void propagateText(int resId, int textResId, String text, boolean dummy)
    {
        applyText(resId, textResId, text, CLApplication.getColorConfig().getColor6(), dummy);
    }
    
    private void applyColoredText(int resId, int textResId, String text, int color)
    {
        applyText(resId, textResId, text, color, false);
    }
    
    public void setupTitleBarClicks()
    {
	View v = findViewById(R.id.titleBarLeftItemsLayout);
	v.setOnTouchListener(pressListener);
	v.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View view)
	    {
		// Showing the arrow drawable makes the left item act as back navigation, and
		// onLeftItemsClick is then not called.
		if (titleSource.getLeftImage() == R.drawable.arow)
		{
		    navigator.goBack();
		    hideKeyboard();
		    
		}
		else
		{
		    titleSource.onLeftItemsClick();
		}
	    }
	});

        v = findViewById(R.id.titleBarLeftItemsLayout2);
        v.setOnTouchListener(pressListener);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                titleSource.onLeftItems2Click();
            }
        });
	
	v = findViewById(R.id.titleBarRightItemsLayout);
	v.setOnTouchListener(pressListener);
	v.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View view)
	    {
		titleSource.onRightItemsClick();
	    }
	});

        v = findViewById(R.id.titleBarRightItemsLayout2);
        v.setOnTouchListener(pressListener);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                titleSource.onRightItems2Click();
            }
        });
    }

    /**
     * Same steps as applyText with the color given last; setLeftText uses it with color 13.
     */
    private void applyTextWithColor(int resId, int textResId, String text, boolean dummy, int color)
    {
        TextView tv = ( TextView) findViewById(resId);
        tv.setTextColor(color);
        if (text == null && textResId != 0)
        {
            text = getResources().getString(textResId);
        }
        if (text == null)
        {
            tv.setVisibility(View.GONE);
        }
        else
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
        if (!dummy)
        {
            if (dummyIds.containsKey(resId))
            {
                propagateText(dummyIds.get(resId), textResId, text, true);
            }
        }
        
    }

    public void
	setTitles(int titleResId, String title, int subtitleResId, String subtitle)
    {
	int hide, show;
	// Any subtitle, whether a res id or a string, selects the two-line layout. For example,
	// subtitleResId 0 with a non-null subtitle still uses two lines.
	if (subtitleResId != 0 || subtitle != null)
	{
	    hide = R.id.titleBarTitleText;
	    show = R.id.titleBarTwoLinesTitleLayout;

	    // Title + sub title
	    setTitleText(R.id.titleBarTitleText1, titleResId, title);
	    setTitleText(R.id.titleBarTitleText2, subtitleResId, subtitle);
	}
	else
	{
	    show = R.id.titleBarTitleText;
	    hide = R.id.titleBarTwoLinesTitleLayout;
	    setTitleText(R.id.titleBarTitleText, titleResId, title);
	}
	// Exactly one of the single-line text and the two-line layout ends up visible.
	findViewById(hide).setVisibility(View.GONE);
	findViewById(show).setVisibility(View.VISIBLE);
    }

    public void setLeftText(int textResId, String text)
    {
	applyTextWithColor(R.id.titleBarLeftText, textResId, text, false, CLApplication.getColorConfig().getColor13());
    }
    
    public void setLeftImage(int resId)
    {
        setTitleImage(R.id.titleBarLeftImage, resId);
        // The tint is applied only to the real image, not to its mirror.
        tintImage(R.id.titleBarLeftImage, CLApplication.getColorConfig().getColor13());
    }

    public void setLeftImage2(int resId)
    {
        setTitleImage(R.id.titleBarLeftImage2, resId);
    }
    
    public void setRightImage2(int resId)
    {
        setTitleImage(R.id.titleBarRightImage2, resId);
    }
    
    public void setLeftItemsEnabled(boolean enabled)
    {
        setItemEnabled(R.id.titleBarLeftItemsLayout, enabled);
    }

    public void setLeftItems2Enabled(boolean enabled)
    {
        setItemEnabled(R.id.titleBarLeftItemsLayout2, enabled);
    }

    public void setRightText(int textResId, String text)
    {
	// The right text is fixed to black rather than taken from the color config.
	applyColoredText(R.id.titleBarRightText, textResId, text, Color.BLACK);
    }
    
    public void setRightImage(int resId)
    {
        setTitleImage(R.id.titleBarRightImage, resId);
        tintImageThemed(R.id.titleBarRightImage);
    }

    public void setRightItemsEnabled(boolean enabled)
    {
        setItemEnabled(R.id.titleBarRightItemsLayout, enabled);
    }

    public void setRightItems2Enabled(boolean enabled)
    {
        setItemEnabled(R.id.titleBarRightItemsLayout2, enabled);
    }

    private void setItemEnabled(int resId, boolean enabled)
    {
	// Both leftText and leftImage are enabled/disabled at once
	View view = findViewById(resId);
	view.setEnabled(enabled);
	// setEnabled on the layout does not reach its children, but the alpha dims all of them. A
	// disabled layout also gets no click callbacks.
	view.setAlpha(enabled ? 1f : 0.333f);
    }

    public void applyTitleBar(final TitleBarSource source)
    {
	// A null source leaves the bar and the previous titleSource unchanged.
	if (source != null)
	{
		
	    // titleSource is set before any view updates, so the click listeners route to the new
	    // source right away.
	    titleSource = source;

	    setTitles(source.getTitleRes(), source.getTitle(), source
		    .getSubtitleRes(), source.getSubtitle());

	    setLeftText(source.getLeftTextRes(), source.getLeftText());
	    setRightText(source
		    .getRightTextRes(), source.getRightText());
	    setLeftImage(source.getLeftImage());
	    setRightImage(source.getRightImage());

	    // An item is enabled only when the source allows it and it has text or an image to show.
	    setLeftItemsEnabled(hasContent(source.isLeftItemsEnabled(), source.getLeftText(), source.getLeftTextRes(), source.getLeftImage()));
	    setRightItemsEnabled(hasContent(source.isRightItemsEnabled(), source.getRightText(), source.getRightTextRes(), source.getRightImage()));

	    int image2 = source.getLeftImage2();
	    // Each secondary item's layout and its dummy layout are shown or hidden together, based
	    // only on whether its image is non-zero.
	    int visibility = image2 == 0 ? View.GONE : View.VISIBLE;
	    setLeftImage2(image2);
	    findViewById(R.id.titleBarLeftItemsLayout2).setVisibility(visibility);
        findViewById(R.id.titleBarLeftItemsDummyLayout2).setVisibility(visibility);
	    image2 = source.getRightImage2();
        visibility = image2 == 0 ? View.GONE : View.VISIBLE;
	    setRightImage2(image2);
	    findViewById(R.id.titleBarRightItemsLayout2).setVisibility(visibility);
        findViewById(R.id.titleBarRightItemsDummyLayout2).setVisibility(visibility);

	    // Secondary items take their enabled flags directly, without the hasContent check.
	    setRightItems2Enabled(source.isRightItems2Enabled());
	    setLeftItems2Enabled(source.isLeftItems2Enabled());

	    View centerItemsLayout = findViewById(R.id.titleBarCenterItemsLayout);
	    if (source.isCenterClickable())
	    {
		// The listener captures this source rather than the titleSource field, so it keeps calling
		// the source that was applied here.
		centerItemsLayout.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
			source.onCenterClick();
		    }
		});
		centerItemsLayout.setClickable(true);
	    }
	    else
	    {
		centerItemsLayout.setOnClickListener(null);
		centerItemsLayout.setClickable(false);
	    }
        ThemeColors colorConfig = CLApplication.getColorConfig();
        View titleBarLayout = findViewById(R.id.titleBarLayout);
        // The layout may be absent, and a null color from getColor1 keeps the existing background.
        if (titleBarLayout != null)
        {
            Integer color = colorConfig.getColor1();
            if (color != null)
            {
                titleBarLayout.setBackgroundColor(color.intValue());
            }
        }
	}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 0 is handled. It is forwarded to the current tab's fragment when that
		// fragment is a HomeFragment; other codes are not passed on here.
		if (requestCode == 0)
		{
			getSupportFragmentManager().getPrimaryNavigationFragment();
			Fragment homeFragment = getNavigator().getTabs()[getNavigator().getCurrentIndex()]
					.getFragment();

			if (homeFragment instanceof HomeFragment)
			{
				homeFragment.onActivityResult(
						requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The log shows whether this is a fresh creation or a recreation from saved state.
        TraceLog.log(getClass(), "onCreate(" + (savedInstanceState == null ? "null)" : "savedInstanceState)"));
	}
    
    @Override
    public void onDestroy()
	{	
		super.onDestroy();
        TraceLog.log(getClass(), "onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK && navigator != null)
	    {
	    	// goBack returning false means there is nothing left to go back to, so the activity
	    	// finishes. Returning true consumes the back key in both cases.
	    	if (!navigator.goBack())
	    	{
	    		finish();
        
	    	}
	    	return true;
	    }
	    
	    return false;
	}

	@Override
	public void onPause()
	{
	    super.onPause();
            TraceLog.log(getClass(), "onPause()");
	}

	@Override
	public void onRestart()
	{
	    super.onRestart();
            TraceLog.log(getClass(), "onRestart()");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
            TraceLog.log(getClass(), "onRestoreInstanceState()");
	}

	@Override
	public void onResume()
	{
	    super.onResume();

	    TraceLog.log(getClass(), "onResume()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

	    TraceLog.log(getClass(), "onSaveInstanceState()");
	}

	@Override
	public void onStart()
	{
	    super.onStart();
        TraceLog.log(getClass(), "onStart()");
	}

	@Override
	public void onUserLeaveHint()
	{
	    super.onUserLeaveHint();
	    // Leaving through the home key also closes or flags the progress dialog.
	    dismissMessage();
	}

	public void showMessageById(int message)
	{
		// While the app is inactive, no dialog is shown and any current one is left untouched.
		if (!CLApplication.isActive())
		{
		    return;
		}
		// The old dialog is dismissed before being replaced, so only the newest message stays on
		// screen.
		if (messageDialog != null)
			messageDialog.dismiss();

		messageDialog = new ProgressDialog(this, message);		
		messageDialog.showDialog();
	}

	
	public void showMessage(String message)
	{
		if (!CLApplication.isActive())
		{
		    return;
		}
		if (messageDialog != null)
			messageDialog.dismiss();

		messageDialog = new ProgressDialog(this, message);
		messageDialog.showDialog();
	}

}
