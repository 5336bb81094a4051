package com.zenrotia.app.interfaces;

import androidx.fragment.app.Fragment;

public interface ChangeFragmentListener {

    /** Puts "to" in place of "from" under the tag; a root screen is not put on the back stack. */
    void changeFragment(Fragment from, Fragment to, String tag, boolean isRoot);
}
