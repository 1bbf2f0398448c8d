package bririnor.isentech.com.bririnor.weight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEditTextTest {

    @Test
    public void textIsCutToThirtyTwoBytesLessTheHeadsLength() {
        AdEditText text = new AdEditText(RuntimeEnvironment.getApplication());
        text.setText("一二三四五六七八九十壹贰");
        assertEquals("一二三四五六七八九十", text.getText().toString());

        text.setHeadText(" .12 ");
        assertEquals(".12", text.getHeadText());
        assertEquals("一二三四五六七八九", text.getText().toString());

        text.setText("abcdefghijklmnopqrstuvwxyz\uD83D\uDE00\uD83D\uDE00");
        assertEquals("abcdefghijklmnopqrstuvwxyz", text.getText().toString());
    }
}
