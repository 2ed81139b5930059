/*
 * A placeholder fragment created through newInstance, which keeps the message and tag in its
 * arguments so they survive recreation. The view shows the message, and the tag picks which
 * options menu is inflated.
 */
package app.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beltavel.main.R;

/**
 * Fills a tab that has nothing to list: shows a message, and its menu offers the way out
 * (filters for "peopleEmpty", the list switch for "contactsEmpty"/"friendsEmpty"), which
 * PrincipalTabs handles.
 */
public class EmptyStateFragment extends Fragment {

    /**
     * Use this factory rather than the constructor, since the arguments bundle is what the
     * fragment reads back after the system recreates it.
     */
    public static EmptyStateFragment newInstance(String message, String tag) {
        EmptyStateFragment fragment = new EmptyStateFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for the fragment, and no menu
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_state, container, false);
        ((TextView) view.findViewById(R.id.emptyMessage)).setText(requireArguments().getString("message"));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Any tag other than peopleEmpty, including a missing one, gets the contacts menu.
        if ("peopleEmpty".equals(requireArguments().getString("tag"))) {
            menuInflater.inflate(R.menu.menu_empty_people, menu);
        } else {
            menuInflater.inflate(R.menu.menu_empty_contacts, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }
}
