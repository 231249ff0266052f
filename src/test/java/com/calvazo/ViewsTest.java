/*
 * Drives the SDK's dialogs and views inside a bare Robolectric activity. Each test clicks or
 * measures a view and reads the effect back through shadows or the click log. Button clicks are
 * followed by idling the main looper, because dialog callbacks run from posted messages. The
 * captcha test reads the private code field by reflection, since the view does not expose it.
 */
package com.calvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.calvazo.mhbsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    /**
     * Callbacks append their names here in order, so a single list shows both which button fired
     * and how often.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void alertDialogRunsItsCallbackOnOk() {
        DialogUtils.showDialog(activity, "title", "message", "OK", () -> clicks.add("ok"));
        // showDialog builds an AppCompat AlertDialog, so it is fetched through ShadowDialog and
        // cast, whereas showDialogWithNegative below is read as a framework AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the posted click handling would not have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ok"), clicks);
        // Besides running the callback, OK must dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogWithNegativeReportsEitherButton() {
        // An empty title still shows the message in the framework's message view.
        DialogUtils.showDialogWithNegative(activity, "", "message", "OK", "No",
                (d, which) -> clicks.add("ok"), (d, which) -> clicks.add("no"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("no"), clicks);
        assertEquals("message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void customDialogShowsItsTextsAndReportsClicks() {
        // Each setter returns the dialog, so the whole dialog is built in one chain before show.
        CustomDialog custom = new CustomDialog(activity).setTitle("title").setMessage("message")
                .setLeftButton("left").setRightButton("right").hideDivider()
                .setListener(new CustomDialog.Listener() {
                    public void onLeftClick(CustomDialog dialog) {
                        clicks.add("left");
                    }

                    public void onRightClick(CustomDialog dialog) {
                        clicks.add("right");
                    }
                });
        custom.show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.button_left).performClick();
        dialog.findViewById(R.id.button_right).performClick();

        assertEquals(List.of("left", "right"), clicks);
        TextView title = dialog.findViewById(R.id.dialog_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("title", title.getText().toString());
        assertEquals("message", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // hideDivider is expected to set view_01 to GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.view_01).getVisibility());
    }

    @Test
    public void customDialogContentIsCappedAtSeventyPercentOfTheScreen() {
        View tall = new View(activity);
        // 100000 px is far beyond any screen, so only MaxHeightLayout's cap can limit the height.
        tall.setMinimumHeight(100000);
        new CustomDialog(activity, tall).show();
        MaxHeightLayout content = ShadowDialog.getLatestDialog().findViewById(R.id.content_view);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // AT_MOST 100000 leaves the limit to the layout itself. For example, on an 800 px high
        // screen the result must be (int) (800 × 0.7) = 560.
        content.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST));

        assertEquals((int) (metrics.heightPixels * 0.7), content.getMeasuredHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captchaChecksItsCodeIgnoringCaseAndRenewsIt() throws Exception {
        ValidationCodeView captcha = new ValidationCodeView(activity);
        String first = code(captcha);
        // refresh must work before the view has a size, and still change the code.
        captcha.refresh(); // before it is laid out
        assertNotEquals(first, code(captcha));
        captcha.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        captcha.layout(0, 0, 300, 100);
        Bitmap drawn = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        captcha.draw(new Canvas(drawn));
        // More than two distinct colours shows that more than a plain background and one colour
        // was drawn.
        assertTrue(colours(drawn) > 2);
        String code = code(captcha);
        assertEquals(4, code.length());

        // check ignores case, and any extra character makes it fail.
        assertTrue(captcha.check(code.toLowerCase()));
        assertTrue(captcha.check(code.toUpperCase()));
        assertFalse(captcha.check(code + "x"));

        long now = SystemClock.uptimeMillis();
        // A touch down is expected to renew the code, just as refresh does.
        captcha.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotEquals(code, code(captcha));
        String touched = code(captcha);
        captcha.refresh();
        assertNotEquals(touched, code(captcha));
    }

    private static long colours(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The number of distinct ARGB values among all the pixels.
        return java.util.Arrays.stream(pixels).distinct().count();
    }

    private static String code(ValidationCodeView captcha) throws Exception {
        Field field = ValidationCodeView.class.getDeclaredField("code");
        field.setAccessible(true);
        return (String) field.get(captcha);
    }

    @Test
    public void statementScreenLayoutHoldsTheViewsItBinds() {
        // The five IDs the statement screen binds must all exist in its layout, or finding them
        // would give null.
        activity.setContentView(R.layout.activity_data_download_statement);
        for (int id : new int[]{R.id.nhisdk_data_download_statement_countdown_txt, R.id.nhisdk_download_statement_no_produce_btn,
                R.id.nhisdk_download_statement_i_know_btn, R.id.nhisdk_download_statement_i_know_txt,
                R.id.nhisdk_download_statement_content_txt}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
