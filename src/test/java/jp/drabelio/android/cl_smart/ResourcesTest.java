package jp.drabelio.android.cl_smart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

/** The resources that aapt makes from src/main/res reach the app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesLoad() {
        assertEquals("会員カード", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
