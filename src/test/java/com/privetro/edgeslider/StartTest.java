/*
 * Checks that the launch intent the package manager gives for the app names MainActivity. The test
 * then builds MainActivity from that intent through create, start and resume. It asserts that
 * every view field, and every entry in each view array, is non-null, so a view the layout lacks
 * fails here. It ends by printing each edge checkbox's label and state, naming the mode and edge
 * values by their position in two local arrays.
 */
package com.privetro.edgeslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * START: the manifest's launcher activity, created, started and resumed by the host. Prints what
 * the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This comes from the manifest's launcher entry; a null result would fail with a
        // NullPointerException on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        for (Object view : new Object[] {main.masterSwitch, main.edgeCheckLeft, main.edgeCheckRight,
                main.vibrationCheck, main.doubleWidthCheck, main.volIndicatorCheck, main.briIndicatorCheck,
                main.sysVolUiCheck, main.demoButton, main.liteControls, main.panelLeft, main.panelRight,
                main.maskLeft, main.maskRight}) assertNotNull(view);
        for (Object[] views : new Object[][] {main.sliderSymbols, main.icons, main.iconsHigh, main.iconsLow,
                main.volButtons, main.briButtons, main.volBriButtons, main.briVolButtons, main.edgeAllButtons,
                main.edgeMidButtons, main.edgeHiButtons, main.edgeLoButtons, main.edgeLayoutsA, main.edgeLayoutsB})
            for (Object view : views) assertNotNull(view);

        // The values in main.sideModes and main.edgeModes index these arrays, so a 2 prints
        // "volume+brightness" or "upper". A value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        String[] modes = {"volume", "brightness", "volume+brightness", "brightness+volume"};
        String[] edges = {"whole", "middle", "upper", "lower"};
        System.out.println("Main screen: master switch \"" + main.masterSwitch.getText() + "\"");
        CheckBox[] boxes = {main.edgeCheckLeft, main.edgeCheckRight};
        // side indexes boxes, sideModes and edgeModes alike, so index 0 is printed as the left
        // checkbox's.
        for (int side = 0; side < 2; side++)
            System.out.println("  " + boxes[side].getText() + ": " + (boxes[side].isChecked() ? "on" : "off")
                    + ", mode " + modes[main.sideModes[side]] + ", " + edges[main.edgeModes[side]] + " edge");
    }
}
