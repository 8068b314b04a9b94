package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.Phonebook;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import mellevex.http.rmi.PhonebookImpl;
import mellevex.http.rmi.RmiDotcomHelperImpl;
import mellevex.http.rmi.RmiHelperImpl;

/**
 * Holds the one instance of each interface the calls ask the host server through. It creates
 * them itself, so whatever call is used first finds them.
 */
public class RmiSubstituteStub {
    /**
     * All three are built together when the class initializes. If one constructor throws, every
     * getter here fails.
     */
    private static final RmiDotcomHelper DOTCOMHELPER = new RmiDotcomHelperImpl();
    private static final Phonebook PHONEBOOK = new PhonebookImpl();
    private static final RmiHelper HELPER = new RmiHelperImpl();

    public static RmiDotcomHelper getDotcomHelper() {
        return DOTCOMHELPER;
    }

    public static Phonebook getPhonebook() {
        return PHONEBOOK;
    }

    public static RmiHelper getHelper() {
        return HELPER;
    }
}
