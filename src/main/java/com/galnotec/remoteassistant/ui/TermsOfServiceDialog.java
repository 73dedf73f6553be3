/*
 * Shows terms-of-service text as HTML in a dialog without a title and reports the user's answer to
 * the hosting activity. The account and the terms text travel in the fragment arguments:
 * newInstance sets them and onCreate reads them back, so they survive the fragment being
 * recreated. The host activity becomes the listener in onAttach and is dropped in onDetach. Cancel
 * reports a rejection and closes the dialog, while Confirm passes the stored account to
 * onTermsAccepted.
 */
package com.galnotec.remoteassistant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.webapi.LoginVariantsJson;

import junit.framework.Assert;

public class TermsOfServiceDialog extends DialogFragment {

    public interface TermsOfServiceAcceptListener {
        void onTermsAccepted(LoginVariantsJson.LoginJson account);

        void onTermsRejected();
    }

    private static final String EXTRA_ACCOUNT_INFO = "accountInfo";
    private static final String EXTRA_TERMS_TEXT = "termsText";

    public static final String TAG = TermsOfServiceDialog.class.getSimpleName();

    /**
     * Use this factory rather than the constructor, because onCreate expects both arguments to be
     * present.
     */
    public static TermsOfServiceDialog newInstance(LoginVariantsJson.LoginJson account, String text) {
        TermsOfServiceDialog dialog = new TermsOfServiceDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ACCOUNT_INFO, account);
        args.putString(EXTRA_TERMS_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    private String _text;
    private LoginVariantsJson.LoginJson _account;

    private Button _btnCancel;
    private Button _btnConfirm;
    private TextView _textView;

    private TermsOfServiceAcceptListener _listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested on the dialog before it is shown, which is when
        // Android accepts window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        _account = (LoginVariantsJson.LoginJson) args.getSerializable(EXTRA_ACCOUNT_INFO);
        // Assert throws an AssertionFailedError when the value is null, so a dialog created
        // without an account or text fails here instead of later.
        Assert.assertNotNull(_account);
        _text = args.getString(EXTRA_TERMS_TEXT);
        Assert.assertNotNull(_text);
    }

    @SuppressWarnings("NullableProblems")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_terms_of_use, container, false);

        _btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        _btnConfirm = (Button) view.findViewById(R.id.btn_confirm);

        _textView = (TextView) view.findViewById(R.id.text_terms);

        return view;
    }

    @Override
    public void onViewCreated(@SuppressWarnings("NullableProblems") View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //noinspection deprecation
        _textView.setText(Html.fromHtml(_text));
        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before the dialog is cancelled.
                _listener.onTermsRejected();
                getDialog().cancel();
            }
        });
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler does not dismiss the dialog; it only passes the account on.
                _listener.onTermsAccepted(_account);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws a ClassCastException if the hosting activity does not implement
        // TermsOfServiceAcceptListener.
        _listener = (TermsOfServiceAcceptListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the dialog holds no reference to an activity it has left.
        _listener = null;
    }
}
