/*
 * Drives one patient's cumulative results screen through the shared test helpers. Reports are
 * stored under message numbers, the database is loaded, and CumulativeView is started by its
 * intent action with the patientId extra. The first test checks the ColumnTableView layout grouped
 * by specimen type, colouring against ranges, the pinned corner cell, touch handling that opens a
 * graph, and emailing both table and graph. The second test checks which result strings become
 * values and ranges.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Service.Reports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CumulativeViewTest {
    /**
     * Patient id the screens are opened with: the two identifiers store passes to Reports.xml,
     * joined by an underscore.
     */
    static final String ID = "8001015009087_4711";

    /**
     * Stores one report for the same patient; msg is the message number Reports.store files it
     * under.
     */
    static void store(String req, String specimen, String date, String tests, int msg) throws Exception {
        Reports.store(RuntimeEnvironment.getApplication(),
                Reports.xml("8001015009087", "4711", "Sam", "Lee", "sam@patients.example", req, specimen, date, tests), msg);
    }

    @Test
    public void tableGroupsBySpecimenTypeTapOpensGraphAndBothEmail() throws Exception {
        // Three reports on three dates, two under chemistry specimens and one under haematology,
        // so the table gets one column per date; Potassium has no range.
        store("RQ1", "AB12:B0001", "2026-01-10", Reports.test("NA", "Sodium", "150", "135-145")
                + "<test code=\"K\" name=\"Potassium\"><result value=\"4.0\"/></test>", 1);
        store("RQ2", "AB12:H0002", "2026-01-12", Reports.test("HB", "Haemoglobin", "13.5", "12-16"), 2);
        store("RQ1", "AB12:B0003", "2026-02-01", Reports.test("NA", "Sodium", "140", "135-145"), 3);
        Loaded.database();

        CumulativeView a = Loaded.start(new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE").putExtra("patientId", ID));
        ColumnTableView table = (ColumnTableView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Rows are the date header, then per specimen type one header row plus one row per test: 1
        // + (1 + 2) + (1 + 1) = 6. Columns are the name column plus one per date: 1 + 3 = 4.
        assertEquals(6, table.numRows);
        assertEquals(4, table.numColumns);
        // getCell takes the column first, then the row; column 0 holds group and test names.
        assertEquals("Chemistry", a.getCell(table, 0, 1).text);
        assertEquals("Sodium", a.getCell(table, 0, 2).text);
        assertEquals("Potassium", a.getCell(table, 0, 3).text); // no localization: not the previous test's name
        assertEquals("Haematology", a.getCell(table, 0, 4).text);
        assertEquals("Haemoglobin", a.getCell(table, 0, 5).text);
        // 150 lies above 135-145, so the first date's Sodium cell is red; values print as floats,
        // hence 150.0.
        assertEquals("150.0", a.getCell(table, 1, 2).text);
        assertEquals(Color.RED, a.getCell(table, 1, 2).color);
        assertEquals(Color.BLACK, a.getCell(table, 1, 3).color); // no range given: not coloured
        // 140 lies inside the range, so the third date's cell stays black.
        assertEquals("140.0", a.getCell(table, 3, 2).text);
        assertEquals(Color.BLACK, a.getCell(table, 3, 2).color);

        // Scrolled down, the corner cell stays pinned at the top left.
        table.offsetY = 200;
        // The overriding Canvas records the top edge drawRect gets for cell (0, 0); the -1 stays
        // if no rectangle is drawn.
        final float[] top = { -1 };
        table.drawCell(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { top[0] = t; }
        }, 0, 0);
        assertEquals(0, top[0], 0);
        table.offsetY = 0;

        // Sharing goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Loaded.press(a, "Email Cumulative");
        Intent send = Loaded.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals("Cumulative - Mr Sam Lee", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(a.cachedHtml.contains("Potassium") && a.cachedHtml.contains("Haematology"));

        // A drag that the system cancels ends the touch without a tap; the next tap still counts.
        long t = SystemClock.uptimeMillis();
        // Down at x 70, y 150, a move 10 pixels up, then a cancel: no graph may start and
        // numTouches must return to 0.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 150, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 70, 140, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 70, 140, 0));
        assertNull(Loaded.next());
        assertEquals(0, table.numTouches);
        // The move may have scrolled the table; resetting offsetY keeps the next tap on the Sodium
        // row.
        table.offsetY = 0;

        // Tap the Sodium row header.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 150, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 70, 150, 0));
        Intent graph = Loaded.next();
        assertEquals("Sodium", graph.getStringExtra("test"));
        // Only the two Sodium values appear, in date order; the date without Sodium adds no point,
        // and maxVal is the top of the range.
        assertArrayEquals(new float[] { 150, 140 }, graph.getFloatArrayExtra("vals"), 0);
        assertEquals(145, graph.getFloatExtra("maxVal", 0), 0);

        CumulativeGraphView g = Loaded.start(graph);
        assertNotNull(g.xyPlot);
        Loaded.press(g, "Email Graph");
        send = Loaded.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // Unlike the table mail, the graph mail's subject carries the patient id, not the name.
        assertEquals("Cumulative Graph - " + ID, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
    @Test
    public void parsesValuesAndRanges() throws Exception {
        // Six result strings: a leading non-numeric part is skipped, a single range number is an
        // upper bound from 0, a missing range gives 0 to 0.
        store("RQ1", "AB12:B0001", "2026-01-10", "<test code=\"A\" name=\"A\"><result value=\"x% 4.2\" range=\"3.5-5.1\"/></test>"
                + "<test code=\"B\" name=\"B\"><result value=\"7\" range=\" 10 \"/></test>"
                + "<test code=\"C\" name=\"C\"><result value=\"0\" range=\"1-2\"/></test>"
                + "<test code=\"D\" name=\"D\"><result value=\"&lt;5\" range=\"1-2\"/></test>"
                + "<test code=\"E\" name=\"E\"><result value=\"3\"/></test>"
                + "<test code=\"F\" name=\"F\"><result value=\"-4\"/></test>", 1);
        Loaded.database();
        CumulativeView a = Loaded.start(new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE").putExtra("patientId", ID));
        StringBuilder got = new StringBuilder();
        for (CumulativeView.Result r : a.allResults) got.append(r.test + "=" + r.val + "[" + r.minVal + "," + r.maxVal + "] ");
        // C with value 0 and D with value <5 are absent from allResults; B's padded range is
        // trimmed; F keeps its negative value.
        assertEquals("A - A=4.2[3.5,5.1] B - B=7.0[0.0,10.0] E - E=3.0[0.0,0.0] F - F=-4.0[0.0,0.0] ", got.toString());

        // The graph's range reaches below a negative value.
        a.showGraph("F - F");
        CumulativeGraphView g = Loaded.start(Loaded.next());
        g.xyPlot.calculateMinMaxVals();
        // The computed minimum lies below -4, so the negative point falls inside the plotted
        // range.
        assertTrue(g.xyPlot.getCalculatedMinY().floatValue() < -4);
    }
}
