package com.selvefen.glo3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;


import com.selvefen.glo3d.view.IconEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The aapt-built resources keep R.java's ids, and the app's layouts inflate with the views the code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutInflatesWithPinnedIds() {
        assertEquals(2131492928, R.layout.activity_forgot);
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_forgot, null);
        View email = root.findViewById(2131296767);
        assertTrue(email instanceof IconEditText);
        assertEquals(R.id.ed_email, email.getId());
    }
}
