/*
 * Shows the accounts a login can continue with as a list dialog and hands the tapped one to the
 * hosting activity. The list travels in the fragment's arguments, is read back in onCreate and
 * labelled in onCreateDialog. A tap calls the listener set in onAttach, so the activity must
 * implement AccountPickerListener.
 */
package com.galnotec.remoteassistant.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galnotec.remoteassistant.webapi.LoginVariantsJson;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Lists the accounts a login can continue with and reports the pick to the hosting activity,
 * which must implement AccountPickerListener.
 */
public class AccountPickerDialog extends DialogFragment {

    public interface AccountPickerListener {
        void onAccountSelected(LoginVariantsJson.LoginJson account);
    }

    private static final String EXTRA_ACCOUNTS = "accounts";

    public static final String TAG = AccountPickerDialog.class.getSimpleName();

    public static AccountPickerDialog newInstance(List<LoginVariantsJson.LoginJson> accounts) {
        AccountPickerDialog dialog = new AccountPickerDialog();
        Bundle args = new Bundle();
        // Copied into an ArrayList so it can be stored as Serializable; it comes back with the
        // arguments when the fragment is recreated.
        args.putSerializable(EXTRA_ACCOUNTS, new ArrayList<>(accounts));
        dialog.setArguments(args);
        return dialog;
    }

    private List<LoginVariantsJson.LoginJson> _accounts;

    private AccountPickerListener _listener;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _accounts = (List<LoginVariantsJson.LoginJson>) getArguments().getSerializable(EXTRA_ACCOUNTS);
        // Fails with an assertion error when the arguments carry no list.
        Assert.assertNotNull(_accounts);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[_accounts.size()];
        for (int i = 0; i < names.length; i++) {
            LoginVariantsJson.LoginJson account = _accounts.get(i);
            // Each label reads "login, full address"; position i matches _accounts, which is how
            // the click index maps back to an account.
            names[i] = String.format("%s, %s", account.getLogin(), account.getFullAddress());
        }
        return new AlertDialog.Builder(getActivity())
            .setTitle("Choose an account")
            .setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _listener.onAccountSelected(_accounts.get(which));
                }
            })
            .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // AccountPickerListener.
        _listener = (AccountPickerListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so the dialog keeps no reference to a detached activity.
        _listener = null;
    }
}
