/*
 * Checks ChooseShareType: with nothing stored the first option is checked, picking the second
 * saves it and shows an alert whose confirmation closes the screen, and a new screen then shows
 * the second option.
 */
package com.pelsaro.and.vote;

import android.widget.RadioButton;

import com.pelsaro.and.vote.activity.common.ChooseShareType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NoviceShareTypeTest extends AppCase {

    @Test
    public void showsTheStoredChoiceSavesANewOneAndCloses() throws Exception {
        login("13800000061");
        ChooseShareType a = start(ChooseShareType.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rb1)).isChecked());
        assertFalse(a.isFinishing());

        click(a, R.id.rb2);
        assertEquals("设置成功", alert());
        answer(true);
        // The screen closes only once the alert is confirmed.
        assertTrue(a.isFinishing());
        a = start(ChooseShareType.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rb2)).isChecked());
        assertFalse(((RadioButton) a.findViewById(R.id.rb1)).isChecked());
    }
}
