/*
 * Builds a single-choice dialog whose preselected entry mirrors the stored "order_invitations"
 * value. The choice is written back and the invitations tab is asked to reload from page 1. The
 * labels array and ORDERS must stay in the same order, since the clicked index picks from both.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;
import people.InvitationsFragment;

/**
 * Lets the user order the invitations by newest or oldest ("order_invitations") and reloads them.
 */
public class SortInvitationsDialog extends DialogFragment {
    /**
     * Index 0 and 1 line up with the labels built in onCreateDialog, so the clicked index maps
     * straight to the stored value.
     */
    private static final String[] ORDERS = {"newest", "oldest"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Any stored value other than "oldest", including a missing one, preselects index 0,
        // "newest".
        int checked = prefs.getString("order_invitations", "newest").equals("oldest") ? 1 : 0;
        String[] labels = {getString(R.string.tabs_newest), getString(R.string.tabs_oldest)};

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tabs_sortRequests)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply updates the in-memory preferences at once, so the loadList call
                        // below already reads the new order.
                        prefs.edit().putString("order_invitations", ORDERS[which]).apply();
                        InvitationsFragment fragment = (InvitationsFragment) ((PrincipalTabs) getActivity()).findFragment(InvitationsFragment.class);
                        // When the lookup finds no fragment, only the preference changes and the
                        // order applies on the next load.
                        if (fragment != null) {
                            fragment.loadList();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
