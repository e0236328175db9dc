/*
 * Builds report XML by plain string concatenation and stores it through
 * UpdateServiceThread.foundXML. Values are inserted unescaped, so they must not contain quotes,
 * ampersands or angle brackets. Only the fields the tests vary are parameters; the title, language
 * and collection time are fixed.
 */
package com.pelvora.PathCare.Service;

import android.content.Context;

/**
 * Test fixture: builds report XML as the lab sends it and stores it the way the update does,
 * through UpdateServiceThread.foundXML (files on disk plus the FOUND* broadcasts).
 */
public class Reports {
    /** One patient, requisition and specimen; tests is the specimen's &lt;test&gt; elements. */
    public static String xml(String idNumber, String mri, String firstName, String surname, String email,
            String requisition, String specimen, String collectionDate, String tests) {
        // A patient built here always has the title Mr and a collection time of 08:15:00; only the
        // collection date varies.
        return "<report><recipient language=\"en\"/>"
                + "<patient idNumber=\"" + idNumber + "\" mri=\"" + mri + "\" title=\"Mr\" firstName=\"" + firstName
                + "\" surname=\"" + surname + "\" email=\"" + email + "\"/>"
                + "<requisition number=\"" + requisition + "\"/>"
                + "<specimen number=\"" + specimen + "\"><collectedby collectionDate=\"" + collectionDate
                + "\" collectionTime=\"08:15:00\"/>" + tests + "</specimen></report>";
    }

    /** A &lt;test&gt; element with its localized name and one result. */
    public static String test(String code, String name, String value, String range) {
        return "<test code=\"" + code + "\" name=\"" + name + "\"><localization language=\"en\" name=\"" + name
                + "\"/><result value=\"" + value + "\" range=\"" + range + "\"/></test>";
    }

    public static void store(Context context, String xml, int msgNum) throws Exception {
        // Only context is set, and the thread is never started; foundXML runs on the caller's
        // thread, so the files exist when store returns.
        UpdateServiceThread thread = new UpdateServiceThread();
        thread.context = context;
        thread.foundXML(xml, msgNum);
    }
}
