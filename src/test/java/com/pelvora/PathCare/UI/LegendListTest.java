/*
 * Starts the two legend screens on a loaded database and checks their list adapters: the
 * specimen-type legend has ten items with Bone Marrow first, and the graph legend has three result
 * colours with Critical last.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListAdapter;

import com.pelvora.PathCare.Database.LegendItem;
import com.pelvora.PathCare.Database.Loaded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegendListTest {
    @Test
    public void legendsShowSpecimenTypesAndResultColours() throws Exception {
        Loaded.database();
        ListAdapter types = Loaded.<LegendList>start(new Intent("com.pelvora.PathCare.VIEW_LEGEND")).getListAdapter();
        assertEquals(10, types.getCount());
        assertEquals("Bone Marrow", ((LegendItem) types.getItem(0)).title);
        ListAdapter colours = Loaded.<LegendListGraph>start(new Intent("com.pelvora.PathCare.VIEW_GRAPH_LEGEND")).getListAdapter();
        assertEquals(3, colours.getCount());
        assertEquals("Critical", ((LegendItem) colours.getItem(2)).title);
    }
}
