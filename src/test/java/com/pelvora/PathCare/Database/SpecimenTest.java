/*
 * Runs unit tests for Specimen against Robolectric's application files and preferences, with no
 * servers. One test checks how type() is picked from the specimen number. The other checks how
 * createOnFile, setRead and setUnread name and rename the report file under the patient's and
 * requisition's folder.
 */
package com.pelvora.PathCare.Database;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SpecimenTest {
    @Test
    public void typeFollowsTheSpecimenNumber() {
        // Paired by index with types; the last number matches no type, so -1 is expected for it.
        String[] numbers = {"AB1M:B1", "AB12:B1", "AB12_E1", "AB12:F1", "AB12:H1", "AB12:P1", "AB12:S1", "AB12H1", "AB12C1", "AB12B1", "AB12:X1"};
        int[] types = {Specimen.Microbiology, Specimen.Chemistry, Specimen.Endocrinology, Specimen.Pharmacology, Specimen.Haematology,
                Specimen.PCR, Specimen.Serology, Specimen.Histology, Specimen.Cytology, Specimen.BoneMarrow, -1};
        Specimen s = new Specimen();
        for (int i = 0; i < numbers.length; i++) {
            s.number = numbers[i];
            assertEquals(numbers[i], types[i], s.type());
        }
    }

    @Test
    public void fileIsNamedByMessageAndNumberAndRenamedOnReadAndUnread() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The folder is patients, then the patient id, then the requisition number; it is created
        // up front so dir.list() can be checked.
        File dir = new File(c.getDir("patients", 0), "1_2/RQ");
        dir.mkdirs();
        Specimen s = new Specimen();
        s.patientId = "1_2";
        s.reqNo = "RQ";
        s.number = "AB12_B1";
        s.msgNum = 7;
        s.unread = true;
        s.date = new Date(1700000000000L);
        s.createOnFile(c, "<report/>");
        // The name is the message number, a dot and the number, then .xmlNew while unread or .xml
        // once read: message 7 of AB12_B1 gives 7.AB12_B1.xmlNew.
        File unread = new File(dir, "7.AB12_B1.xmlNew"), read = new File(dir, "7.AB12_B1.xml");
        assertEquals(unread.getAbsolutePath(), s.xmlPath);
        // The report file's modified time must equal the specimen's date.
        assertEquals(s.date.getTime(), unread.lastModified());
        s.setRead(c, false);
        assertTrue(read.exists() && !unread.exists() && !s.unread);
        assertEquals(read.getAbsolutePath(), s.xmlPath);
        s.setUnread(c, false);
        assertTrue(unread.exists() && !read.exists() && s.unread);
        // the same specimen in a later message replaces the file and queues the old message for deletion
        s.msgNum = 9;
        s.createOnFile(c, "<report/>");
        assertArrayEquals(new String[] {"9.AB12_B1.xmlNew"}, dir.list());
        // msgsToDelete holds message numbers, each preceded by '|'; after message 9 replaced
        // message 7, it reads "|7".
        assertEquals("|7", PreferenceManager.getDefaultSharedPreferences(c).getString("msgsToDelete", null));
        // so does it numbered as the lab writes it, with ':' where the file name has '_'
        s.number = "AB12:B1";
        s.msgNum = 11;
        s.createOnFile(c, "<report/>");
        // AB12:B1 maps to the same file name, AB12_B1, so message 11 replaces message 9's file and
        // leaves one file.
        assertArrayEquals(new String[] {"11.AB12_B1.xmlNew"}, dir.list());
    }
}
