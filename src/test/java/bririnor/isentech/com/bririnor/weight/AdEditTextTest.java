/*
 * Checks AdEditText on four points. Its text is cut to a 32-byte limit that the head text shares.
 * The head is painted in the colour and size from the layout attributes. measure records the size
 * that is later drawn with. A wide head stays inside the left edge. The private fields textPaint,
 * viewHeight and viewWidth are read by reflection, so renaming them breaks these checks.
 */
package bririnor.isentech.com.bririnor.weight;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdEditTextTest {

    @Test
    public void textIsCutToThirtyTwoBytesLessTheHeadsLength() {
        AdEditText text = new AdEditText(RuntimeEnvironment.getApplication());
        // At three UTF-8 bytes each, ten of these characters take 30 of the 32 bytes and an
        // eleventh would need 33, so the last two are cut.
        text.setText("一二三四五六七八九十壹贰");
        assertEquals("一二三四五六七八九十", text.getText().toString());

        // The head is trimmed to '.12', three bytes, which leaves 29: nine characters (27 bytes)
        // fit and ten (30) do not.
        text.setHeadText(" .12 ");
        assertEquals(".12", text.getHeadText());
        assertEquals("一二三四五六七八九", text.getText().toString());

        // The 26 letters take 26 bytes and each emoji, a surrogate pair, takes 4 more. The first
        // emoji would reach 30 of the 29 allowed, so both emoji go and no half pair is left
        // behind.
        text.setText("abcdefghijklmnopqrstuvwxyz\uD83D\uDE00\uD83D\uDE00");
        assertEquals("abcdefghijklmnopqrstuvwxyz", text.getText().toString());
    }

    @Test
    public void theHeadIsPaintedInTheColourAndSizeOfTheLayout() {
        AdEditText text = new AdEditText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "#ff0000").addAttribute(android.R.attr.textSize, "20px").build());
        // textPaint, which draws the head, is expected to take the red colour and the 20 px size
        // given in the attribute set.
        Paint paint = ReflectionHelpers.getField(text, "textPaint");
        assertEquals(0xffff0000, paint.getColor());
        assertEquals(20f, paint.getTextSize(), 0f);
    }

    @Test
    public void theBottomLineFollowsTheMeasuredHeightInsideTheParentsLimit() {
        AdEditText text = new AdEditText(RuntimeEnvironment.getApplication());
        // Width is exactly 320 and height at most 500, so viewHeight is expected to follow the
        // measured height rather than the 500 limit.
        text.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(text.getMeasuredHeight(), (int) ReflectionHelpers.getField(text, "viewHeight"));
        assertEquals(320, (int) ReflectionHelpers.getField(text, "viewWidth"));
    }

    /**
     * Native graphics make Robolectric really render into the bitmap; in the default legacy mode
     * no pixels would be drawn to check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWideHeadIsDrawnWholeInsideTheView() {
        AdEditText text = new AdEditText(RuntimeEnvironment.getApplication());
        text.setTextColor(Color.BLACK);
        text.setHeadText("WWWWWW");
        text.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        text.layout(0, 0, 320, 60);
        // A new ARGB_8888 bitmap starts fully transparent, so any alpha in column 0 means
        // something was drawn there.
        Bitmap bitmap = Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(bitmap));
        // Rows 0 to 44 of the leftmost column must stay transparent; a head drawn partly off the
        // left edge would mark them. Rows from 45 down are not checked.
        for (int y = 0; y < 45; y++) {
            assertEquals("y=" + y, 0, Color.alpha(bitmap.getPixel(0, y)));
        }
    }
}
